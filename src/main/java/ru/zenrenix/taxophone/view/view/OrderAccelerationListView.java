/*
 * Shows a panel where an acceleration option for the current order is chosen: a display-only tab,
 * a list of requirements, a preliminary cost area and a confirm button. During init refreshViews
 * loads the tariffs for the selected crew before setupRecycler writes them into the OrderManager
 * pricing state and hands the resulting requirements to the adapter, so that order matters.
 * Picking a row marks it as the only flagged requirement, shows the cost spinner and notifies the
 * AccelerationCompletedListener; the host then calls showPreliminaryCost or showError with the
 * result. canAccelerate gates row selection and is set back to true by showPreliminaryCost.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderRequirements;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter2;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class OrderAccelerationListView extends BaseView {

  private RecyclerView accelerationsRecycler;
  private ProgressBar costProgress;
  private TabLayout tabLayout;
  private FooterButtonView accelerateButton;
  private RequirementsAdapter2 adapter;
  private List<Tariff> accelerations;
  private Group costGroup;
  private TextView finalStatusText;
  private TextView costValueText;
  private AccelerationCompletedListener accelerationListener;
  private boolean canAccelerate = true;
  private boolean listenOrderState;
  private DisplayState displayState;

  public interface OnCloseListener {
    void doAfterClose();
  }

  public OrderAccelerationListView(Context context) {
    super(context);
    init();
  }

  public OrderAccelerationListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public OrderAccelerationListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  /**
   * Returning true consumes every touch, so the tab bar never changes selection.
   */
  private static boolean consumeTouch(View v, MotionEvent event) {
    return true;
  }

  private void onAccelerateClick(View v) {
    if (accelerationListener != null) {
      accelerationListener.onAccelerated();
    }
  }

  /**
   * setupRecycler reads accelerations, which refreshViews fills, so refreshViews must stay before
   * it.
   */
  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_order_accelerations_list, this, true);

    findViews();
    setupProgress();
    refreshViews();
    setupTabs();
    setupRecycler();
    setupButton();
    displayState = DisplayState.HIDDEN;
  }

  private void findViews() {
    accelerationsRecycler = findViewById(R.id.accelerations_recycler);
    costProgress = findViewById(R.id.cost_load_progress);
    tabLayout = findViewById(R.id.accelerations_tabs);
    accelerateButton = findViewById(R.id.accelerate_button);
    finalStatusText = findViewById(R.id.preliminary_cost_final_status);
    costValueText = findViewById(R.id.preliminary_cost_value_text_view);
    costGroup = findViewById(R.id.preliminary_cost_view_group);
  }

  @SuppressLint("ClickableViewAccessibility")
  private void setupTabs() {
    TabLayout.Tab tab = tabLayout.newTab();
    // Tabs are display-only: swallow all touches
    tabLayout.setOnTouchListener((v, event) -> consumeTouch(v, event));
    tab.setText(R.string.acceleration_view_tab_title);
    tabLayout.addTab(tab);
  }

  private void setupRecycler() {
    Context context = getContext();

    accelerationsRecycler.setLayoutManager(new LinearLayoutManager(context));

    adapter = new RequirementsAdapter2(context);
    adapter.setOnItemSelectedListener(position -> {
      setAcceleration(position);
    });

    OrderRequirements orderPricingInfo = OrderManager.getInstance().getPricingState();
    // Copies the tariffs loaded by refreshViews into the shared pricing state, and the adapter
    // then shows the requirements built from them.
    orderPricingInfo.setRequirements(accelerations);
    List<OrderRequirements.Requirement> requirements = orderPricingInfo.getRequirements();

    adapter.setItems(requirements);
    accelerationsRecycler.setAdapter(adapter);
  }

  private void setupButton() {
    accelerateButton.setText(R.string.fragment_referral_code_checked_button);
    accelerateButton.setOnClickListener(v -> onAccelerateClick(v));
  }

  /**
   * SRC_IN keeps the spinner drawable's shape but paints it entirely white.
   */
  private void setupProgress() {
    Drawable drawable = costProgress.getIndeterminateDrawable();
    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
  }

  private void showLoading() {
    costProgress.setVisibility(VISIBLE);
    // The cost group is hidden only when preliminary cost is enabled; the spinner is shown in both
    // cases.
    if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
      costGroup.setVisibility(INVISIBLE);
    }
    if (accelerationListener != null) {
      accelerationListener.onLoadingStarted();
    }
  }

  /**
   * The position indexes the requirements held by OrderManager's pricing state; every flag is
   * cleared first so exactly one requirement ends up flagged. Does nothing while canAccelerate is
   * false.
   */
  private void setAcceleration(int position) {
    if (canAccelerate) {
      List<OrderRequirements.Requirement> requirements =
              OrderManager.getInstance().getPricingState().getRequirements();

      for (OrderRequirements.Requirement r : requirements) {
        r.setFlag(false);
      }

      OrderRequirements.Requirement requirement = requirements.get(position);
      requirement.setFlag(true);

      adapter.setItems(requirements);

      showLoading();
    }
  }

  @Override
  public void refreshViews() {
    CrewType crew = SelectionManager.getInstance().getSelected();
    // Reloads the tariffs for the currently selected crew type; this list only reaches the adapter
    // through setupRecycler during init.
    accelerations = CrewRepository.getInstance().getActiveCrew(crew);
    if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
      showPreliminaryCost();
    } else {
      costGroup.setVisibility(INVISIBLE);
      costProgress.setVisibility(INVISIBLE);
    }
  }

  /**
   * Hides the spinner and shows the cost group again so the previous cost stays on screen, then
   * logs the error and shows a short toast.
   */
  public void showError(Throwable throwable) {
    costProgress.setVisibility(INVISIBLE);
    costGroup.setVisibility(VISIBLE);
    AppLogger.getInstance().logException(throwable);
    Toast.makeText(getContext(), R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
  }

  /**
   * Always hides the spinner and sets canAccelerate back to true, even when preliminary cost is
   * disabled and nothing else changes.
   */
  public void showPreliminaryCost() {
    costProgress.setVisibility(INVISIBLE);
    if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
      finalStatusText.setText("");
      costValueText.setText("");
      costGroup.setVisibility(VISIBLE);
      OrderManager orderManager = OrderManager.getInstance();
      SessionManager sessionManager = SessionManager.getInstance();
      // The prefix is "≈" while the order is unfinished and the total is positive, empty once it
      // is finished, and a single space when the total is zero or below.
      if (SessionManager.getInstance().getState().getTotalAmount() > 0) {
        String costPrefix = orderManager.isOrderFinished() ? "" : "≈";
        finalStatusText.setText(costPrefix);
      } else {
        finalStatusText.setText(" ");
      }
      // The total is formatted with the session's currency format under the system locale, so for
      // example a total of 350 on an unfinished order shows "≈" followed by the formatted amount.
      costValueText.setText(String.format(LocaleManager.getInstance().getSystemLocale(),
              sessionManager.getCurrencyFormat(),sessionManager.getState().getTotalAmount()));
    }
    canAccelerate = true;
  }

  public boolean isListeningOrderState() {
    return listenOrderState;
  }

  public DisplayState getDisplayState() {
    return displayState;
  }

  public void setAccelerationCompletedListener(AccelerationCompletedListener listener) {
    this.accelerationListener = listener;
  }

  public void setCanAccelerate(boolean canAccelerate) {
    this.canAccelerate = canAccelerate;
  }

  /**
   * Only stores the state for the host to read back; the view's visibility is not changed here.
   */
  public void setDisplayState(DisplayState newState) {
    this.displayState = newState;
  }

  /**
   * Stored only for the host to read through isListeningOrderState; this class does not act on it.
   */
  public void setListenOrderStateUpdate(boolean listenOrderState) {
    this.listenOrderState = listenOrderState;
  }

  public enum DisplayState {
    VISIBLE, HIDDEN
  }

  /**
   * onLoadingStarted fires when a row is picked and the cost spinner appears; onAccelerated fires
   * when the confirm button is clicked.
   */
  public interface AccelerationCompletedListener {
    void onLoadingStarted();
    void onAccelerated();
  }
}
