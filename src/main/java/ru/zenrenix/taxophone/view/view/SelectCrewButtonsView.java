/*
 * Inflates a three-button footer (call, auto-search, cancel order) and forwards its clicks to a
 * CrewButtonsListener set by the host. The constructors only inflate the layout and wire the call
 * and auto-search clicks. Texts, top icons and the cancel click handler come only from
 * refreshViews. A cancel request hands the listener two callbacks: success leads to onDeclineRate,
 * and failure shows an "unable to cancel" dialog and logs the error. Analytics events are logged
 * even when no listener is set.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseDialogActivity;
import ru.zenrenix.taxophone.view.dialogs.ConfirmationDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SelectCrewButtonsView extends BaseView {

    private FooterButtonView callButton;
    private Button autoSearchButton;
    private Button cancelOrderButton;

    /**
     * May be null until setListener is called. The click handlers check it before use, so early
     * clicks only log analytics.
     */
    private CrewButtonsListener listener;

    public SelectCrewButtonsView(Context context) {
        super(context);
        initViews();
    }

    public SelectCrewButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectCrewButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void showCancelError(Throwable throwable) {
        showCannotCancelDialog();
        AppLogger.getInstance().logException(throwable);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to this view makes the buttons its children, so the findViewById calls that
        // follow can find them.
        inflater.inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);

        cancelOrderButton = findViewById(R.id.cancel_order_button);

        setupCallButton();
        setupAutoSearch();
    }

    /**
     * The success callback leads to onDeclineRate and the failure callback shows a dialog. This
     * view never calls either one itself; the listener decides when.
     */
    private void onCancelClicked(View v) {
        if (listener != null) {
            listener.onCancelRequested(this::retryCrewSearch, this::showCancelError);
        }
    }

    private void setupCallButton() {
        callButton = findViewById(R.id.call_button);
        callButton.setTextSize(R.dimen.primary_text_size);

        callButton.setClickListener(this::onCallClicked);
    }

    /**
     * The pickup event is logged before the listener check, so it is recorded even when nobody
     * handles the click.
     */
    private void onAutoSearchClicked(View v) {
        AnalyticsManager.getInstance().logPickupEvent();
        if (listener != null) {
            listener.onAutoSearchRequested();
        }
    }

    private void setupAutoSearch() {
        autoSearchButton = findViewById(R.id.auto_search_button);
        autoSearchButton.setOnClickListener(this::onAutoSearchClicked);
    }

    /**
     * The crew cache is marked loaded only when a listener will receive onRate. The
     * "by_call_button" event is logged in both cases.
     */
    private void onCallClicked(View v) {
        if (listener != null) {
            AvailableCrewCache.getInstance().setLoaded(true);
            listener.onRate();
        }
        AnalyticsManager.getInstance().logNamedOrderEvent("by_call_button");
    }

    private void showCannotCancelDialog() {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setTitle(getContext().getString(R.string.dialog_about_unable_to_cancel_order_title));
        dialog.setMessage(getContext().getString(R.string.dialog_about_unable_to_cancel_order_msg));
        dialog.setNeutralText(getContext().getString(R.string.app_ok));

        // The hosting context must be a BaseDialogActivity, or this cast throws
        // ClassCastException.
        BaseDialogActivity baseDialogActivity = ((BaseDialogActivity)getContext());

        dialog.showSafely(baseDialogActivity.getSupportFragmentManager(), null, baseDialogActivity);
    }

    private void updateCallText() {
        if (callButton != null) {
            callButton.setText(R.string.select_crew_view_call_button);
        }
    }

    private void updateAutoSearchButton() {
        if (autoSearchButton != null) {
            autoSearchButton.setText(R.string.select_crew_view_auto_search_button);
            Drawable drawable = DrawableUtils.getDrawable(R.drawable.ic_auto_search);
            autoSearchButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    private void updateCancelButton() {
        if (cancelOrderButton != null) {
            cancelOrderButton.setText(R.string.available_crews_status_cancel_order_dialog_positive_button);
            Drawable drawable = DrawableUtils.getDrawable(R.drawable.icon_card_remove_pressed);
            cancelOrderButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        }
    }

    /**
     * Runs only from refreshViews, so the cancel button has no click handler from this view until
     * the first refresh. Later refreshes replace the same handler.
     */
    private void setupCancelButton() {
        cancelOrderButton.setOnClickListener(this::onCancelClicked);
    }

    /**
     * Uses the listener without a null check. It runs only as the success callback handed to the
     * listener in onCancelClicked.
     */
    private void retryCrewSearch() {
        listener.onDeclineRate();
    }

    public View getCallFooterButton() {
        return callButton;
    }

    public View getDivider() {
        return findViewById(R.id.buttons_divider);
    }

    @Override
    public void refreshViews() {
        updateCallText();
        updateAutoSearchButton();
        updateCancelButton();

        setupCancelButton();
    }

    public void setListener(CrewButtonsListener listener) {
        this.listener = listener;
    }

    public interface CrewButtonsListener {
        void onRate();
        void onDeclineRate();
        void onAutoSearchRequested();
        /**
         * The implementation reports the outcome through exactly one of the callbacks, or possibly
         * none; this view reacts only to what is invoked.
         */
        void onCancelRequested(SelectCrewStatusView.SuccessCallback onSuccess, SelectCrewStatusView.ErrorCallback onError);
    }
}
