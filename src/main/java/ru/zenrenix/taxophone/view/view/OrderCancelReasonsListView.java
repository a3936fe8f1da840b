/*
 * Shows a list of order cancel reasons plus a free-text field, and cancels the current order when
 * the footer button is pressed. Each refresh asks the CancelCallbacks listener to retry, and its
 * success callback loads reasons from CancelReasonRepository into a RequirementsAdapter. Picking a
 * listed item or touching the text field goes through setSelectedOrderCancelReason, which keeps
 * the selected flags on the shared reasons list. A button click stores the chosen reason or typed
 * comment on the OrderManager order, then asks the listener to cancel; the success and error
 * callbacks reset the button and either notify the ViewCloseListener or show a dialog.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cancelreasons.CancelReasonRepository;
import ru.zenrenix.taxophone.provider.cancelreasons.model.CancelReason;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.view.activities.base.BaseDialogActivity;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.dialogs.ConfirmationDialog;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.cancel.OrderState;

public class OrderCancelReasonsListView extends BaseView {

  private RecyclerView reasonsRecycler;
  private FooterButtonView closeButton;
  private RequirementsAdapter reasonsAdapter;
  private EditText customReasonInput;
  private TabLayout reasonsTabs;
  /**
   * Null until loadReasons runs; selection lives in each item's selected flag, and the adapter is
   * handed this same list.
   */
  private List<CancelReason> reasons;
  /**
   * Set to HIDDEN by init; this class only stores it for its getter and setter.
   */
  private OrderAccelerationListView.DisplayState displayState;
  private OrderState cancelState;
  private CancelCallbacks listener;
  private ViewCloseListener viewCloseListener;

  /**
   * This view passes loadReasons as the retry success callback, and onCancelSuccess or
   * onCancelError as the cancel-request callbacks.
   */
  public interface CancelCallbacks {
    void onCancelRequested(SelectCrewStatusView.SuccessCallback onSuccess, SelectCrewStatusView.ErrorCallback onError);

    void onCancelRetry(SelectCrewStatusView.SuccessCallback onSuccess, SelectCrewStatusView.ErrorCallback onError);
  }

  /**
   * Called only with true, after a successful cancel.
   */
  public interface ViewCloseListener {
    void onPrivacyChanged(boolean applied);
  }

  public OrderCancelReasonsListView(Context context) {
    super(context);
    init();
  }

  public OrderCancelReasonsListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public OrderCancelReasonsListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Clears the progress state that onCancelClick set before the request.
   */
  private void onCancelError(Throwable error) {
    closeButton.setInProgress(false);
    AppLogger.getInstance().logException(error);
    showErrorDialog();
  }

  /**
   * On press down, passing -1 clears every listed selection because no index equals -1, and the
   * text regains its normal color. Returning false lets the EditText still handle the touch and
   * take focus.
   */
  private boolean onCustomReasonTouch(View view, MotionEvent motionEvent) {
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      setSelectedOrderCancelReason(-1);
      customReasonInput.setTextColor(getResources().getColor(R.color.secondary_text_color));
      view.performClick();
    }
    return false;
  }

  @SuppressLint("ClickableViewAccessibility")
  private void init() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View root = inflater.inflate(R.layout.layout_order_cancel_reason_list, this, true);

    reasonsRecycler = root.findViewById(R.id.cancel_reasons_recycler);
    customReasonInput = root.findViewById(R.id.custom_cancel_reason);
    closeButton = root.findViewById(R.id.cancel_reasons_close_button);
    reasonsTabs = root.findViewById(R.id.reasons_tabs);
    // consumeTouchEvent always returns true, so the tab strip swallows every touch and its single
    // tab cannot be interacted with.
    reasonsTabs.setOnTouchListener((view, motionEvent) -> consumeTouchEvent(view, motionEvent));

    setupTabs();
    setupCustomReason();
    setupCloseButton();
    displayState = OrderAccelerationListView.DisplayState.HIDDEN;
  }

  /**
   * The reason is written to the order before the listener is asked to cancel, so the cancel step
   * can read it.
   */
  private void onCancelClick(View view) {
    closeButton.setInProgress(true);
    submitCancelReason();
    startCancel();
  }

  private static void logError(Throwable throwable) {
    AppLogger.getInstance().logException(throwable);
  }

  private static boolean consumeTouchEvent(View view, MotionEvent event) {
    return true;
  }

  private void requestCancel() {
    if (listener != null) {
      // On success the reasons are loaded; a failure is only logged, with no dialog.
      listener.onCancelRetry(this::loadReasons, OrderCancelReasonsListView::logError);
    }
  }

  private void setupAdapter() {
    reasonsAdapter = new RequirementsAdapter(getContext());
    reasonsAdapter.setOnItemSelectedListener(this::setSelectedOrderCancelReason);
    reasonsAdapter.setItems(reasons);
  }

  private void setupRecycler() {
    // The adapter is attached only when loadReasons has already built it.
    reasonsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
    RequirementsAdapter adapter = reasonsAdapter;
    if (adapter != null) {
      reasonsRecycler.setAdapter(adapter);
      reasonsAdapter.notifyDataSetChanged();
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  private void setupCustomReason() {
    customReasonInput.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
    customReasonInput.setOnTouchListener((view, motionEvent) -> onCustomReasonTouch(view,
            motionEvent));
  }

  private void setupCloseButton() {
    closeButton.setText(R.string.available_crews_status_cancel_order_dialog_title);
    closeButton.setOnClickListener(view -> onCancelClick(view));
  }

  /**
   * Returns the first item whose flag is set, or null when the list is unloaded or nothing is
   * selected.
   */
  private CancelReason getSelectedReason() {
    List<CancelReason> reasons = this.reasons;
    if (reasons == null) {
      return null;
    }

    for (CancelReason reason : reasons) {
      if (reason.isSelected()) {
        return reason;
      }
    }
    return null;
  }

  /**
   * Does nothing when there is no current order. A selected listed reason wins over typed text.
   * Typed text is trimmed, so "  late  " becomes the comment "late" and whitespace-only text is
   * ignored. If neither applies, the order keeps whatever cancel reason it already had.
   */
  private void submitCancelReason() {
    Order order = OrderManager.getInstance().getOrder();
    if (order == null) {
      return;
    }
    CancelReason selectedReason = getSelectedReason();
    if (selectedReason != null && selectedReason.isSelected()) {
      order.setCancelReason(selectedReason);
    } else {
      // No listed reason selected: fall back to the user's own text
      String comment = customReasonInput.getText().toString().trim();
      if (!TextUtils.isEmpty(comment)) {
        CancelReason reason = new CancelReason();
        reason.setComment(comment);
        order.setCancelReason(reason);
      }
    }
  }

  private void setupTabs() {
    TabLayout.Tab tab = reasonsTabs.newTab();
    tab.setText(R.string.order_cancel_reason_title);
    reasonsTabs.addTab(tab);
  }

  private void startCancel() {
    if (listener != null) {
      listener.onCancelRequested(this::onCancelSuccess, this::onCancelError);
    }
  }

  private void onCancelSuccess() {
    closeButton.setInProgress(false);
    ViewCloseListener closeListener = viewCloseListener;
    if (closeListener != null) {
      closeListener.onPrivacyChanged(true);
    }
  }

  private void showErrorDialog() {
    ConfirmationDialog dialog = new ConfirmationDialog();
    Context context = getContext();
    dialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title));
    dialog.setMessage(context.getString(R.string.dialog_about_unable_to_cancel_order_msg));
    dialog.setNeutralText(context.getString(R.string.app_ok));
    // The dialog needs the fragment manager of a BaseDialogActivity; under any other context the
    // error is only logged.
    if (context instanceof BaseDialogActivity) {
      BaseDialogActivity activity = (BaseDialogActivity) context;
      dialog.showSafely(activity.getSupportFragmentManager(), null, activity);
    }
  }

  private void loadReasons() {
    reasons = CancelReasonRepository.getInstance().getReasons();
    setupAdapter();
    setupRecycler();
  }

  /**
   * With four reasons and position 2, only item 2 is flagged and the other three are cleared. A
   * position of -1, or any value at or beyond the count, clears all of them.
   */
  private void setSelectedOrderCancelReason(int position) {
    List<CancelReason> reasons = this.reasons;
    if (reasons == null) {
      return;
    }

    final int count = reasons.size();

    for (int i = 0; i < count; ++i) {
      reasons.get(i).setSelected(i == position);
    }

    // A listed choice greys the typed text, since submitCancelReason ignores it while a reason is
    // selected.
    if (position != -1) {
      customReasonInput.clearFocus();
      customReasonInput.setTextColor(getResources().getColor(R.color.footer_button_view_disabled_color));
    }

    // reasonsAdapter is set whenever reasons is non-null, because loadReasons assigns both
    // together.
    reasonsAdapter.setItems(reasons);
    reasonsAdapter.notifyDataSetChanged();
    hideKeyboard(customReasonInput);
  }

  @Override
  protected void refreshViews() {
    requestCancel();
  }

  public OrderState getCancelState() {
    return cancelState;
  }

  public OrderAccelerationListView.DisplayState getDisplayState() {
    return displayState;
  }

  public void setCancelState(OrderState state) {
    cancelState = state;
  }

  public void setDisplayState(OrderAccelerationListView.DisplayState state) {
    displayState = state;
  }

  /**
   * With no listener set, a refresh loads nothing, and after a click no callback clears the
   * button's progress state.
   */
  public void setListener(CancelCallbacks listener) {
    this.listener = listener;
  }

  public void setViewCloseListener(ViewCloseListener listener) {
    viewCloseListener = listener;
  }
}
