/*
 * Shows a bottom-anchored popup of actions for one order-history entry, and reports the chosen
 * action to a listener. The caller stores the order with setOrder and the listener with
 * setListener, then shows the dialog. onCreateView reads the order back from the arguments, binds
 * each option row, and places the window above the bottom edge. An option row that needs an
 * address is hidden when that address is blank. Clicking any visible row dismisses the dialog and
 * then calls one listener callback chosen by the row's view id.
 */
package ru.zenrenix.taxophone.view.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.view.crew.OrderHistoryDetailFragment;

public class OrderHistoryOptionsDialog extends BaseDialogFragment {

    /**
     * Filled only in onCreateView from the arguments, so the bind methods and click handling rely
     * on that having run first.
     */
    private OrderInfo order;
    /**
     * Held only in memory, not in the arguments, so it can be null after the fragment is
     * recreated; handleOptionClick checks for that.
     */
    private OrderHistoryDetailFragment.OrderHistoryActionListener listener;

    private int getVerticalMargin() {
        Context context = getContext();
        if (context == null) {
            return 0;
        }

        // getDimension returns pixels for the current screen; for example, 24px plus 2 × 8px gives
        // an offset of 40px.
        int extraMargin = (int) context.getResources().getDimension(R.dimen.extra_large_margin);
        int smallMargin = (int) context.getResources().getDimension(R.dimen.small_margin);
        return extraMargin + 2 * smallMargin;
    }

    private void bindButtons(View rootView) {
        bindRepeatReverse(rootView);
        bindInsertDeparture(rootView);
        bindInsertArrival(rootView);
        bindViewTrack(rootView);
        bindDeleteOrder(rootView);
    }

    private void applyPosition(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        // With bottom gravity, y lifts the window up from the bottom edge by the computed margin.
        params.y = getVerticalMargin();
        window.setAttributes(params);
    }

    // An address counts as blank when it is missing, or has no label and is not valid
    private boolean isOrderBlank(OrderAddress orderAddress) {
        boolean hasNoData = true;

        if (orderAddress != null) {
            // An address with a label but no valid data, or valid data without a label, is still
            // not blank.
            hasNoData = TextUtils.isEmpty(orderAddress.getLabel()) && !orderAddress.isValid();
        }

        return hasNoData;
    }

    private void bindRepeatReverse(View rootView) {
        OrderAddress lastAddress = order.getLastAddress();
        OrderAddress firstAddress = order.getFirstAddress();
        TextView optionView = rootView.findViewById(R.id.order_history_repeat_reverse);

        // Hidden only when both ends are blank; one usable address is enough to keep this row.
        if (isOrderBlank(lastAddress) && isOrderBlank(firstAddress)) {
            optionView.setVisibility(View.GONE);
        } else {
            optionView.setText(R.string.order_history_repeat_reverse);
            optionView.setOnClickListener(this::handleOptionClick);
        }
    }

    private void bindInsertDeparture(View rootView) {
        OrderAddress firstAddress = order.getFirstAddress();
        TextView optionView = rootView.findViewById(R.id.order_history_insert_departure);

        if (isOrderBlank(firstAddress)) {
            optionView.setVisibility(View.GONE);
        } else {
            optionView.setText(R.string.order_history_insert_departure);
            optionView.setOnClickListener(this::handleOptionClick);
        }
    }

    private void bindInsertArrival(View rootView) {
        OrderAddress lastAddress = order.getLastAddress();
        TextView optionView = rootView.findViewById(R.id.order_history_insert_arrival);

        // Also hidden whenever the shared OrderManager reports commission as disabled, even if the
        // last address is present.
        if (isOrderBlank(lastAddress) || !OrderManager.getInstance().isCommissionEnabled()) {
            optionView.setVisibility(View.GONE);
        } else {
            optionView.setText(R.string.order_history_insert_arrival);
            optionView.setOnClickListener(this::handleOptionClick);
        }
    }

    private void bindViewTrack(View rootView) {
        TextView optionView = rootView.findViewById(R.id.order_history_view_track);

        optionView.setText(R.string.order_history_view_track);
        optionView.setOnClickListener(this::handleOptionClick);
    }

    private void bindDeleteOrder(View rootView) {
        TextView optionView = rootView.findViewById(R.id.order_history_delete_order);

        optionView.setText(R.string.order_history_delete_order);
        optionView.setOnClickListener(this::handleOptionClick);
    }

    /**
     * The parameter is the clicked row, not the layout root; its id selects the callback.
     */
    private void handleOptionClick(View rootView) {
        // Dismissing first closes the dialog even when there is no listener to notify.
        dismiss();

        if (listener == null) {
            return;
        }

        // An id that matches none of the five rows does nothing beyond the dismiss.
        switch (rootView.getId()) {
            case R.id.order_history_repeat_reverse:
                listener.onCancelRequested(order);
                break;
            case R.id.order_history_insert_departure:
                listener.onReportRequested(order);
                break;
            case R.id.order_history_insert_arrival:
                listener.onRateRequested(order);
                break;
            case R.id.order_history_view_track:
                listener.onShareRequested(order);
                break;
            case R.id.order_history_delete_order:
                listener.onHelpRequested(order);
                break;
        }
    }

    /**
     * Must be called before the dialog is shown; onCreateView calls getArguments() on the Bundle
     * stored here without a null check.
     */
    public void setOrder(OrderInfo order) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("ORDER_HISTORY_OPTIONS_ORDER", order);
        setArguments(arguments);
    }

    public void setListener(OrderHistoryDetailFragment.OrderHistoryActionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();

        if (dialog == null) {
            return null;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }

        // The title feature has to be requested before the dialog's content view is set, which
        // happens after this method returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent background lets the inflated layout draw its own shape instead of the
        // default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View rootView = inflater.inflate(R.layout.layout_orders_history_options_dialog, container, false);

        order = (OrderInfo) getArguments().getSerializable("ORDER_HISTORY_OPTIONS_ORDER");
        bindButtons(rootView);
        applyPosition(window);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        if (dialog == null) {
            return;
        }

        Window window = dialog.getWindow();

        if (window == null) {
            return;
        }

        // Set in onStart, when the dialog and its window already exist, so the bottom-up animation
        // applies to this showing.
        window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp);
    }

}
