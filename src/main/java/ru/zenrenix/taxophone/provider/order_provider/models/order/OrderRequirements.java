/*
 * Builds the JSON payload of vehicle option requirements for an order. loadCurrentOrderId copies
 * the id of the order held by OrderManager, and setRequirements turns each Tariff option into an
 * unchecked Requirement. getRequirements returns the live list, so flags set on its items are the
 * ones serialized.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;

public class OrderRequirements {

    @SerializedName("order_id")
    private long orderId;

    @SerializedName("requirements")
    private List<Requirement> requirements = new ArrayList<>();

    /**
     * Взять id текущего заказа, если он есть
     */
    public void loadCurrentOrderId() {
        // With no current order, orderId keeps its previous value, which is 0 on a new object.
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            orderId = order.getId();
        }
    }

    public void setRequirements(List<Tariff> vehicleOptions) {
        // This replaces the list rather than appending to it, so a second call keeps only the
        // second set of options, and an empty input yields no requirements.
        requirements = new ArrayList<>();
        for (Tariff option : vehicleOptions) {
            requirements.add(new Requirement(option.getId(), false, option.getName()));
        }
    }

    public long getOrderId() {
        return orderId;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public static class Requirement {

        @SerializedName("id")
        private long id = -1;

        /**
         * Being transient, the option name is left out of Gson output, which carries only id and
         * bool_value.
         */
        private transient String text;

        @SerializedName("bool_value")
        private boolean flag;

        Requirement(long id, boolean flag, String text) {
            this.id = id;
            this.flag = flag;
            this.text = text;
        }


        public String getText() {
            return text;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        public boolean isFlag() {
            return flag;
        }
    }
}
