/*
 * Shows the details of one past order given through setOrder: addresses, trip statistics, crew,
 * rating and comment, options, tariff, and footer buttons for repeating the order or opening an
 * options dialog. onViewCreated binds every view and calls showOrder, which shows an error text
 * when there is no order or it is not detailed, and otherwise fills each section in turn. Swipe to
 * refresh asks the listener to reload the current order; stopRefreshing ends the spinner. Most
 * actions go through the listener, which is also handed to the options dialog.
 */
package ru.zenrenix.taxophone.view.crew;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew.model.DefaultCrewType;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.cache.OrderCacheManager;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.Feedback;
import ru.zenrenix.taxophone.view.base2.ScreenFragment;
import ru.zenrenix.taxophone.view.base.OrderHistoryOptionsDialog;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.OrderStatisticsView;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;
import ru.zenrenix.taxophone.view.view.SelectedCrewInfoView;

public class OrderHistoryDetailFragment extends ScreenFragment {

    private OrderHistoryDetailListener listener;
    /**
     * Read by every section method; setOrder alone does not redraw anything, showOrder has to run
     * afterwards.
     */
    private OrderInfo selectedOrder;

    private TextView errorView;

    private SwipeRefreshLayout refreshLayout;
    private OrdersHistoryAddressView addressView;
    private OrderStatisticsView statisticsView;
    private SelectedCrewInfoView crewInfoView;
    private TextView tariffView;
    private TextView requirementsView;
    private TextView commentView;
    private RatingBar ratingBar;
    private View ratingDivider;

    private FooterButtonView repeatOrderButton;
    private FooterButtonView moreOptionsButton;

    public void setOrder(OrderInfo order) {
        selectedOrder = order;
    }

    public void setListener(OrderHistoryDetailListener listener) {
        this.listener = listener;
    }

    /**
     * Ends the refresh spinner; does nothing before the view is bound.
     */
    public void stopRefreshing() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Needs the views bound, since each section writes straight into them; the section methods
     * after the guard rely on selectedOrder being non-null.
     */
    public void showOrder() {
        if (selectedOrder == null || !selectedOrder.getDetailed()) {
            showErrorMessage();
            return;
        }
        hideError();

        showAddress();
        showStatistics();
        showCrew();
        showRatingAndComment();
        showRequirements();
        showTariff();
        showButtons();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh);
        errorView = (TextView) view.findViewById(R.id.error_msg);
        addressView = (OrdersHistoryAddressView) view.findViewById(R.id.order_history_address_view);
        statisticsView = (OrderStatisticsView) view.findViewById(R.id.order_history_statistics_view);
        crewInfoView = (SelectedCrewInfoView) view.findViewById(R.id.order_history_crews_info_view);
        // The crew view is switched to its history display before any crew is set on it.
        crewInfoView.setDisplayType(SelectedCrewInfoView.DisplayType.HISTORY);
        tariffView = (TextView) view.findViewById(R.id.order_history_tariff);
        requirementsView = (TextView) view.findViewById(R.id.order_history_requirements);
        commentView = (TextView) view.findViewById(R.id.order_history_comment);
        ratingBar = (RatingBar) view.findViewById(R.id.finish_order_rating);
        ratingDivider = view.findViewById(R.id.order_history_rating_divider);
        repeatOrderButton = (FooterButtonView) view.findViewById(R.id.repeat_order);
        moreOptionsButton = (FooterButtonView) view.findViewById(R.id.menu_more_options);

        // Draws whatever order was set before the view existed.
        showOrder();
        setupRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume calls onLoadFailed on the listener when one is set.
        if (listener != null) {
            listener.onLoadFailed();
        }
    }

    private void setupRefresh() {
        Context context = getContext();
        // Without a context or refresh view, swipe refresh stays unconfigured.
        if (context == null || refreshLayout == null) {
            return;
        }

        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent));
        refreshLayout.setOnRefreshListener(this::onRefreshRequested);
    }

    /**
     * Passes the current order, which may be null, to the listener.
     */
    private void onRefreshRequested() {
        if (listener != null) {
            listener.onRefreshRequested(selectedOrder);
        }
    }

    private void hideError() {
        errorView.setVisibility(View.GONE);
    }

    private void showAddress() {
        if (selectedOrder == null) {
            showErrorMessage();
            return;
        }
        addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.DETAIL);
        addressView.setOrdersHistoryItem(selectedOrder);
        addressView.refreshViews();
    }

    private void showStatistics() {
        // The statistics view gets the string mode "history" before the order itself.
        statisticsView.setCurrentDisplayType("history");
        statisticsView.setCurrentHistoryItem(selectedOrder);
    }

    /**
     * The crew comes from the order's getZone; a null crew leaves the crew view as it was.
     */
    private void showCrew() {
        Crew crew = selectedOrder.getZone();
        if (crew != null) {
            crewInfoView.setAvailableCrew(crew);
        }
    }

    /**
     * Fills the rating bar and comment from the order's feedback, hiding the divider unless a
     * rating or a comment is present. Example: rating 4 with empty text posts 4 stars, hides the
     * comment and returns with the divider untouched; rating 0 with empty text hides the bar,
     * comment and divider. Rating values are posted to the bar, so they apply later on its
     * main-thread queue.
     */
    private void showRatingAndComment() {
        Drawable progressDrawable = ratingBar.getProgressDrawable();
        // Below API 21 the progress drawable is tinted with the accent colour through a colour
        // filter.
        if (Build.VERSION.SDK_INT < 21) {
            progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
        }

        Feedback paymentInfo = selectedOrder.getPaymentMethod();
        if (paymentInfo != null) {
            int rating = paymentInfo.getRating();
            if (rating > 0) {
                ratingBar.post(() -> setRating(paymentInfo));
            } else {
                ratingBar.post(this::clearRating);
                ratingBar.setVisibility(View.GONE);
            }

            commentView.setText(paymentInfo.getText());
            commentView.setVisibility(!TextUtils.isEmpty(paymentInfo.getText()) ? View.VISIBLE : View.GONE);

            // With a rating or a comment present, the divider keeps its current visibility.
            if (rating > 0 || !TextUtils.isEmpty(paymentInfo.getText())) {
                return;
            }

        } else {
            // Without feedback the rating is reset and the comment cleared and hidden; the divider
            // is then hidden below.
            ratingBar.post(this::resetRating);
            commentView.setText(null);
            commentView.setVisibility(View.GONE);
        }

        ratingDivider.setVisibility(View.GONE);
    }

    private void setRating(Feedback paymentInfo) {
        ratingBar.setRating(paymentInfo.getRating());
    }

    private void resetRating() {
        ratingBar.setRating(0.0f);
    }

    private void clearRating() {
        ratingBar.setRating(0.0f);
    }

    /**
     * Options text is shown only when non-empty.
     */
    private void showRequirements() {
        String requirements = selectedOrder.getOptionsText();
        requirementsView.setText(requirements);

        requirementsView.setVisibility(!TextUtils.isEmpty(requirements) ? View.VISIBLE : View.GONE);
    }

    /**
     * A non-default tariff type always shows its name; the default type looks up a stored string
     * by the details' tariff id and hides the view when none is found. With no tariff type the
     * text is cleared but visibility stays as it was.
     */
    private void showTariff() {
        CrewType crewType = selectedOrder.getTariffClass();
        if (crewType != null) {
            String name;

            if (!(crewType instanceof DefaultCrewType)) {
                tariffView.setVisibility(View.VISIBLE);
                name = crewType.getName();
            } else {
                int orderId = selectedOrder.getDetails().getTariffId();
                name = OrderCacheManager.getInstance().getHistoryString(orderId);

                tariffView.setVisibility(!TextUtils.isEmpty(name) ? View.VISIBLE : View.GONE);
            }

            tariffView.setText(name);

        } else {
            tariffView.setText(null);
        }
    }

    private void showButtons() {
        OrderAddress address = selectedOrder.getFirstAddress();
        OrderAddress destinationAddress = selectedOrder.getLastAddress();

        // Both buttons depend on OrderManager allowing a new order; repeating also needs at least
        // one of the first and last addresses to be non-empty.
        boolean orderState = OrderManager.getInstance().canCreateOrder();
        // Example: canCreateOrder true, first address null, last address with a label gives true;
        // canCreateOrder false disables both buttons whatever the addresses.
        boolean onClickEnabled = orderState && (!isEmptyAddress(address) || !isEmptyAddress(destinationAddress));

        repeatOrderButton.setText(R.string.order_history_repeat_order);
        repeatOrderButton.setEnabled(onClickEnabled);
        // Click listeners are only ever added here, never removed.
        if (onClickEnabled) {
            repeatOrderButton.setOnClickListener(this::onRepeatClick);
        }

        moreOptionsButton.setText(R.string.order_history_menu_more_options);
        moreOptionsButton.setEnabled(orderState);
        if (orderState) {
            moreOptionsButton.setOnClickListener(this::onMoreOptionsClick);
        }
    }

    /**
     * Empty means null, or no label together with isValid false; a valid address without a label
     * does not count as empty.
     */
    private boolean isEmptyAddress(OrderAddress address) {
        return address == null
                || (TextUtils.isEmpty(address.getLabel()) && !address.isValid());
    }

    private void onRepeatClick(View view) {
        if (listener != null) {
            listener.onRepeatRequested(selectedOrder);
        }
    }

    /**
     * The dialog is shown only when a listener exists, because the dialog is handed that listener.
     */
    private void onMoreOptionsClick(View v) {
        if (listener != null) {
            showOptionsDialog();
        }
    }

    /**
     * The dialog receives the order and listener before the activity check; without an activity it
     * is dropped unshown.
     */
    private void showOptionsDialog() {
        OrderHistoryOptionsDialog dialog = new OrderHistoryOptionsDialog();
        dialog.setOrder(selectedOrder);
        dialog.setListener(listener);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        dialog.show(activity.getSupportFragmentManager(), "ORDER_HISTORY_OPTIONS_DIALOG_TAG");
    }

    /**
     * Shared error path for a missing or non-detailed order.
     */
    private void showErrorMessage() {
        errorView.setText(R.string.dialog_about_unable_to_cancel_order_title);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Host callbacks for the detail screen: all shared order actions plus onLoadFailed, which this
     * fragment calls on every resume.
     */
    public interface OrderHistoryDetailListener extends OrderHistoryActionListener {
        void onLoadFailed();
    }

    /**
     * Order actions shared by the history list, the detail screen and the options dialog, each
     * receiving the order concerned.
     */
    public interface OrderHistoryActionListener {
        void onRepeatRequested(OrderInfo order);

        void onCancelRequested(OrderInfo order);

        void onOptionsRequested(OrderInfo order);

        void onReportRequested(OrderInfo order);

        void onRateRequested(OrderInfo order);

        void onShareRequested(OrderInfo order);

        void onHelpRequested(OrderInfo order);

        void onRefreshRequested(OrderInfo order);
    }
}
