package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SpecialTransportCrewInfoView extends BaseView {

    public interface CrewInfoListener {
        void onOrderSelected(long orderId);
    }

    private CrewInfoListener listener;
    private final List<Order> orders = new ArrayList<>();
    private long selectedOrderId = -1;

    private ViewGroup ordersContainer;
    private TextView statusView;
    private TextView crewView;

    public SpecialTransportCrewInfoView(Context context) {
        super(context);
        initialize();
    }

    public SpecialTransportCrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SpecialTransportCrewInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @Override
    public void refreshViews() {
        Order selected = findOrder(selectedOrderId);
        Crew crew = selected == null ? null : selected.getCrew();
        if (crew == null) {
            crewView.setText(null);
            crewView.setVisibility(View.GONE);
        } else {
            crewView.setText(crew.getCarMarkAndModel() + " " + crew.getCarNumber() + "\n" + crew.getDriverName());
            crewView.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < ordersContainer.getChildCount(); i++) {
            View child = ordersContainer.getChildAt(i);
            child.setSelected(i < orders.size() && orders.get(i).getId() == selectedOrderId);
        }
    }

    public void setListener(CrewInfoListener listener) {
        this.listener = listener;
    }

    public void setOrders(List<Order> orders) {
        this.orders.clear();
        if (orders != null) {
            for (Order order : orders) {
                if (order != null)
                    this.orders.add(order);
            }
        }
        if (findOrder(selectedOrderId) == null) {
            selectedOrderId = this.orders.isEmpty() ? -1 : this.orders.get(0).getId();
        }
    }

    public void refreshOrders() {
        ordersContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (Order order : orders) {
            TextView orderView = (TextView) inflater.inflate(R.layout.list_item_special_transport_order, ordersContainer, false);
            orderView.setText(getContext().getString(R.string.special_transport_state_view_header_id, String.valueOf(order.getId())));
            orderView.setOnClickListener(view -> onOrderClick(order.getId()));
            ordersContainer.addView(orderView);
        }
        refreshViews();
    }

    public void setStatusText(String statusText) {
        statusView.setText(statusText);
    }

    public void selectOrder(long orderId) {
        if (findOrder(orderId) == null)
            return;

        selectedOrderId = orderId;
        refreshViews();

        if (listener != null)
            listener.onOrderSelected(orderId);
    }

    private void onOrderClick(long orderId) {
        if (orderId != selectedOrderId)
            selectOrder(orderId);
    }

    private Order findOrder(long orderId) {
        for (Order order : orders) {
            if (order.getId() == orderId)
                return order;
        }
        return null;
    }

    private void initialize() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_crew_info_view, this, true);
        ordersContainer = findViewById(R.id.crew_info_orders);
        statusView = findViewById(R.id.crew_info_status);
        crewView = findViewById(R.id.crew_info_crew);
    }
}
