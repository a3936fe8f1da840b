/*
 * Shows the order history in a RecyclerView whose adapter can be created before the view, so a
 * host can reach it through getAdapter right after setListener. A tap maps the adapter position
 * onto OrderCacheManager's order list and asks the listener for that order's options. Each resume
 * also calls the listener's onCodeSent.
 */
package ru.zenrenix.taxophone.view.crew;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cache.OrderCacheManager;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAdapter;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;

public class OrderHistoryListFragment extends ScreenFragment {

    private OrdersHistoryAdapter adapter;
    private RecyclerView recyclerView;

    private OrderHistoryListListener listener;

    public OrdersHistoryAdapter getAdapter() {
        return adapter;
    }

    /**
     * Creating the adapter here lets the host fill it before the view exists; setupList later
     * reuses the same instance.
     */
    public void setListener(OrderHistoryListListener listener) {
        this.listener = listener;

        ensureAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.history_recycler);

        setupList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping the view reference while keeping the adapter lets a recreated view attach the
        // same adapter and its data.
        recyclerView = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener != null) {
            listener.onCodeSent();
        }
    }

    private void setupList() {
        ensureAdapter();

        adapter.setOnItemSelectedListener((item) -> onItemClicked(item));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void ensureAdapter() {
        if (adapter == null) {
            adapter = new OrdersHistoryAdapter();
        }
    }

    /**
     * The position indexes OrderCacheManager's list, so it relies on the adapter showing the
     * cached orders in the same order; a null or empty list ignores the tap.
     */
    private void onItemClicked(int position) {
        List<OrderInfo> items = OrderCacheManager.getInstance().getOrders();
        if (items == null || items.isEmpty()) {
            return;
        }

        OrderInfo item = items.get(position);
        if (item != null && listener != null) {
            listener.onOptionsRequested(item);
        }
    }

    /**
     * List host callbacks: the shared order actions plus onCodeSent, which runs on every resume.
     */
    public interface OrderHistoryListListener extends OrderHistoryDetailFragment.OrderHistoryActionListener {
        void onCodeSent();
    }
}
