/*
 * Shows the arrival stops of the current draft order held by the OrderManager singleton. It
 * rebuilds its AddressView rows from that draft on each refreshViews call. Row taps go to the
 * ArrivalAddressListener when the order is multi-stop; otherwise this view edits the draft itself,
 * either appending an empty stop or opening a delete dialog whose callback onAddressDeleted
 * removes the stop. The selected stop index lives in OrderManager and is shared by every method
 * here. When OrderDataManager reports active, the row list is hidden.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.view.dialogs.ArrivalAddressDeleteDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.cancel.AddressKind;

public class ArrivalAddressViews extends BaseView implements ArrivalAddressDeleteDialog.ArrivalAddressDeleteListener {

    private LinearLayout addressesLayout;
    /**
     * Set by onAddClick and consumed by the next addAddressView call, so onSelectNewAddress fires
     * once, right after the new empty row is added.
     */
    private boolean selectNewAddress;
    private ArrivalAddressListener listener;

    public ArrivalAddressViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateViews();
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateViews();
    }

    private void onAddressClicked(final int arrivalIndex, final boolean isMultiStop, final View view) {
        // The selection is stored before the listener is notified, so the listener already sees
        // the tapped index.
        OrderManager.getInstance().setSelectedPosition(arrivalIndex);
        if (listener != null) {
            if (isMultiStop) {
                listener.onEditRequested();
            } else {
                listener.onAddressSelected();
            }
        }
    }

    /**
     * For a single-stop order, the index travels to the dialog in its arguments, and the dialog
     * reports back through onAddressDeleted on this view.
     */
    private void onDeleteClick(final boolean isMultiStop, final int arrivalIndex, final View view) {
        if (isMultiStop) {
            listener.onEditRequested();
        } else {
            ArrivalAddressDeleteDialog dialog = new ArrivalAddressDeleteDialog();
            dialog.setListener(this);
            Bundle arguments = new Bundle();
            arguments.putInt("ARRIVAL_ADDRESS_DELETE_INDEX", arrivalIndex);
            dialog.setArguments(arguments);
            // The cast requires this view to be hosted in a FragmentActivity; any other context
            // throws ClassCastException.
            dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        }
    }

    private void onAddClick(final boolean isMultiStop, final View view) {
        if (isMultiStop) {
            listener.onEditRequested();
        } else {
            selectNewAddress = true;
            // Hides the tapped add control, appends a null stop, and selects it as the newly last
            // index.
            view.setVisibility(View.GONE);
            OrderManager.getInstance().getSelection().addStop(null);
            // The stop count is read after the append, so with 2 stops before the tap the count
            // becomes 3 and position 2 is selected.
            final int position = OrderManager.getInstance().getSelection().getStopCount() - 1;
            OrderManager.getInstance().setSelectedPosition(position);
            addAddressView(position);
            refreshViews();
            AnalyticsManager.getInstance().logMessageEvent();
        }
    }

    private void onEntranceClick(final boolean isMultiStop, final View view) {
        if (listener != null && isMultiStop) {
            listener.onEditRequested();
        }
    }

    private void addAddressView(final int arrivalIndex) {
        AddressView addressView = new AddressView(getContext());
        addressView.setDisplayingType(AddressKind.ARRIVAL);
        addressView.setArrivalIndex(arrivalIndex);

        final boolean isMultiStop = OrderManager.getInstance().getSelection().isMultiStop();

        // isMultiStop is captured when the row is built, so these handlers use that value until
        // the next rebuild creates fresh rows.
        addressView.setOnAddressClickListener(view -> ArrivalAddressViews.this.onAddressClicked(arrivalIndex, isMultiStop, view));
        addressView.setOnEntranceClickListener(view -> ArrivalAddressViews.this.onEntranceClick(isMultiStop, view));
        addressView.setDeleteAddressClickListener(view -> ArrivalAddressViews.this.onDeleteClick(isMultiStop, arrivalIndex, view));
        addressView.setOnAddAddressClickListener(view -> ArrivalAddressViews.this.onAddClick(isMultiStop, view));

        addressesLayout.addView(addressView);

        // The flag is cleared before the callback, so the rebuild that onAddClick triggers
        // afterwards does not fire it again.
        if (selectNewAddress) {
            selectNewAddress = false;
            listener.onSelectNewAddress();
        }
    }

    private void inflateViews() {
        // Because attachToRoot is true, the inflated layout becomes this view's content, and the
        // lookup searches inside it.
        View mainView = LayoutInflater.from(getContext()).inflate(R.layout.layout_arrival_address_views, this, true);
        addressesLayout = mainView.findViewById(R.id.arrival_addresses_layout);
    }

    /**
     * Clears all rows, restores size and visibility, then adds one row bound to the last stop
     * index; for example, 3 stops give a row for index 2.
     */
    private void refreshAddresses() {
        addressesLayout.removeAllViews();
        prepareViews();

        int stopCount = OrderManager.getInstance().getSelection().getStopCount();

        if (!OrderDataManager.getInstance().isActive()) {
            addressesLayout.setVisibility(View.VISIBLE);
            addAddressView(stopCount - 1);
        } else {
            addressesLayout.setVisibility(View.GONE);
        }
    }

    private void prepareViews() {

        // Resets height to wrap content and forces full visibility and alpha, so a collapsed or
        // faded state left on this view or the list does not hide the rebuilt row.
        AnimationHelper.wrapContentHeight((View) this);
        AnimationHelper.wrapContentHeight((View) addressesLayout);

        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        if (getAlpha() != 1) setAlpha(1);

        if (addressesLayout.getVisibility() != VISIBLE) addressesLayout.setVisibility(VISIBLE);
        if (addressesLayout.getAlpha() != 1) addressesLayout.setAlpha(1);
    }

    @Override
    public void refreshViews() {
        // While detached, refresh requests are ignored.
        if (isAttached()) {
            refreshAddresses();
        }
    }

    @Override
    public void onAddressDeleted(int index) {
        DraftOrder draftOrder = OrderManager.getInstance().getSelection();

        //если более двух стр-й
        if (draftOrder.getStopTotal() > 2) {
            List<AddressBeforeCreating> addressList = draftOrder.getStops();
            AddressBeforeCreating lastAddress = addressList.get(addressList.size() - 1);
            //если последняя стр-ка не пустая, то отправляем событие аналитики
            if (lastAddress != null && !lastAddress.isEmpty()) {
                AnalyticsManager.getInstance().logAddressEvent();
            }
        }

        draftOrder.removeStop(index);
        int addressCount = draftOrder.getStops().size();

        // Moves the selection off a removed or now-missing index. With 4 stops, deleting index 3
        // leaves 3 stops, and 3 >= 2 selects 1; deleting index 1 leaves 3 stops, and 1 < 2 keeps
        // index 1.
        if (index >= addressCount - 1) {
            OrderManager.getInstance().setSelectedPosition(addressCount - 2);
        } else {
            OrderManager.getInstance().setSelectedPosition(index);
        }

        if (listener != null) listener.onAddressRemoved();
        refreshViews();
    }

    /**
     * Sets the shared selection to -1, then redraws each row so none shows as selected; every
     * child must be an AddressView for the cast.
     */
    public void clearSelection() {
        OrderManager.getInstance().setSelectedPosition(-1);
        for (int i = 0; i < addressesLayout.getChildCount(); i++) {
            View view = addressesLayout.getChildAt(i);
            AddressView addressView = (AddressView) view;
            addressView.refreshViews();
        }
    }

    public void ensureSelection() {
        // Acts only when no stop is selected: it selects the first stop and rebuilds.
        if (OrderManager.getInstance().getSelectedPosition() < 0) {
            OrderManager.getInstance().setSelectedPosition(0);
            View view = addressesLayout.getChildAt(0);
            refreshViews();
        }
    }

    public void setListener(ArrivalAddressListener listener) {
        this.listener = listener;
    }

    public void setLoadingIndicator(final boolean show) {
        final int arrivalIndex = OrderManager.getInstance().getSelectedPosition();
        if (arrivalIndex >= 0) {
            // Uses the selected stop index as a child index; getChildAt returns null when no row
            // has that index, and that case is skipped.
            final AddressView addressView = (AddressView) addressesLayout.getChildAt(arrivalIndex);
            if (addressView != null) {
                addressView.setLoadingIndicator(show);
            }
        }
    }

    /**
     * onEditRequested handles any tap on a multi-stop order, onAddressSelected handles a
     * single-stop row tap, onAddressRemoved runs after a deletion before the rebuild, and
     * onSelectNewAddress runs once a new empty row exists.
     */
    public interface ArrivalAddressListener {
        void onEditRequested();

        void onAddressSelected();

        void onAddressRemoved();

        void onSelectNewAddress();
    }
}
