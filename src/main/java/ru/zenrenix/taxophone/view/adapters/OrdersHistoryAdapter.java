/*
 * Shows the cached order history as a RecyclerView list. The list starts as whatever
 * OrderCacheManager's getOrders returns when the adapter is created, and setItems can replace it.
 * Each row is an OrdersHistoryAddressView built in code rather than inflated from XML.
 * onCreateViewHolder and onBindViewHolder hand off to the public create and bind methods, which
 * fill that row's holder.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.provider.cache.OrderCacheManager;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.view.adapters.selectable.SelectableAdapter;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

public class OrdersHistoryAdapter extends SelectableAdapter {

    /**
     * Filled from the order cache at construction; only setItems replaces it afterwards.
     */
    private List<OrderInfo> items = OrderCacheManager.getInstance().getOrders();

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder is the only place holders are made.
        bindItemViewHolder((OrdersHistoryViewHolder) holder, position);
    }

    /**
     * Only swaps the reference, with no notify call, so the caller has to trigger the list
     * refresh.
     */
    public void setItems(List<OrderInfo> items) {
        this.items = items;
    }

    public void bindItemViewHolder(OrdersHistoryViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    public OrdersHistoryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        OrdersHistoryAddressView view = new OrdersHistoryAddressView(parent.getContext());
        // Full width and content height, because a view created in code gets no layout params from
        // XML.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new OrdersHistoryViewHolder(view);
    }


    class OrdersHistoryViewHolder extends RecyclerView.ViewHolder {

        private OrdersHistoryAddressView addressView;


        OrdersHistoryViewHolder(View itemView) {
            super(itemView);
            // The cast relies on createItemViewHolder always passing an OrdersHistoryAddressView.
            addressView = (OrdersHistoryAddressView) itemView;
        }

        void bind(OrderInfo item, int position) {
            // A null entry leaves the recycled view showing its last order and skips the click
            // binding.
            if (item != null) {
                addressView.setOrdersHistoryItem(item);
                // Data and display type are both set before refreshViews, so the redraw uses them.
                addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST);
                addressView.refreshViews();
                bindClickListener(addressView, position);
            }
        }
    }
}
