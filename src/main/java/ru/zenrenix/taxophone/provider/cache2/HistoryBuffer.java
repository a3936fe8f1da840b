/*
 * Holds order records and crew summaries in two in-memory lists. The getters hand out the live
 * lists, so callers that change them change the buffer.
 */
package ru.zenrenix.taxophone.provider.cache2;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.order.OrderInfo;

public class HistoryBuffer {

    private List<OrderInfo> orders = new ArrayList<>();
    private List<Crew> summaries = new ArrayList<>();

    public List<OrderInfo> getOrders() {
        return orders;
    }

    /**
     * The target list is chosen by the item's runtime type. Items of any other type, and null,
     * match neither branch and are ignored. Removal uses equals and drops only the first match.
     */
    public void removeItem(Object item) {
        if (item instanceof OrderInfo) {
            item = (OrderInfo)item;
            if (orders == null || orders.isEmpty()) {
                return;
            }
            orders.remove(item);
        } else if (item instanceof Crew) {
            item = (Crew)item;
            if (summaries == null || summaries.isEmpty()) {
                return;
            }
            summaries.remove(item);
        }
    }

    public void setOrders(List<OrderInfo> orders) {
        this.orders = orders;
    }

    public List<Crew> getSummaries() {
        return summaries;
    }

    public void clear() {
        orders.clear();
        summaries.clear();
    }
}
