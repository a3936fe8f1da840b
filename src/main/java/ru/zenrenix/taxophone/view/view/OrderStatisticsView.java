/*
 * Shows a trip's time, distance and amount plus up to three invoice rows that break the payment
 * into bonuses, card, card commission, cash and cashless parts. The display type string decides
 * two things: the padding, margins and cost text size set in applyDisplayTypeLayout, and the
 * source refreshViews reads. "completion" and any unknown type read the live OrderManager and
 * SessionManager; "history" reads the Fare of the OrderInfo given to setCurrentHistoryItem.
 * Invoice sums are collected into an InvoiceParams and written by InvoiceRowsFiller. Types other
 * than "completion" and "history" keep the rows hidden.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order.Fare;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.payment.model.PaymentState;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class OrderStatisticsView extends BaseView {
  private TextView timeTextView;
  private TextView costTextView;
  private TextView distanceTextView;

  private TextView firstIntermediateTextView;
  private TextView secondIntermediateTextView;
  private TextView thirdIntermediateTextView;

  private TextView firstIntermediateValueTextView;
  private TextView secondIntermediateValueTextView;
  private TextView thirdIntermediateValueTextView;

  /**
   * Defaults to "payment", so the constructors lay the view out in the payment/completion style
   * before any type is set. Only "completion", "payment" and "history" are ever compared against
   * it.
   */
  private String currentDisplayType = "payment";

  /**
   * Read only by the "history" paths; refreshViews writes nothing for it unless getDetailed() is
   * true and it has a Fare.
   */
  @Nullable private OrderInfo currentHistoryItem;

  public OrderStatisticsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflateLayout();
  }

  public OrderStatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflateLayout();
  }

  /**
   * Changes only padding, margins and text size; the texts and invoice rows follow the new type at
   * the next refreshViews call.
   */
  public void setCurrentDisplayType(@NonNull String displayType) {
    this.currentDisplayType = displayType;
    applyDisplayTypeLayout();
  }

  /**
   * Stores the item and redraws at once with whatever display type is current, so the type must be
   * set first for the history branch to apply.
   */
  public void setCurrentHistoryItem(@Nullable OrderInfo orderInfo) {
    this.currentHistoryItem = orderInfo;

    refreshViews();
  }

  @Override
  protected void refreshViews() {
    OrderManager orderManager = OrderManager.getInstance();
    // A switch on a String compares with equals, so a null type would throw here; the setter is
    // annotated non-null.
    switch (this.currentDisplayType) {
      case "completion":
        setSummaryTexts(
          orderManager.getTripTimeText(),
          orderManager.getTripDistanceText(),
          getAmountString()
        );

        updateInvoiceRows();
        break;
      case "history":
        // Returning early leaves the previous texts and rows on screen instead of blanking them.
        if ((this.currentHistoryItem == null) || !this.currentHistoryItem.getDetailed()) {
          return;
        }

        Fare orderFare = this.currentHistoryItem.getFare();
        if (null == orderFare) {
          return;
        }

        SessionManager sessionManager = SessionManager.getInstance();
        // The history price is formatted straight from the fare total, without the paid-state
        // check that getAmountString applies to live orders.
        setSummaryTexts(
          orderFare.formatDuration(),
          orderFare.formatDistance(),
          sessionManager.formatPrice(orderFare.getTotal())
        );

        updateInvoiceRows();
        break;
      // Covers "payment" and any unknown type: the summary comes from the live order, with no
      // invoice breakdown.
      default:
        setSummaryTexts(
          orderManager.getTripTimeText(),
          orderManager.getTripDistanceText(),
          getAmountString()
        );

        hideInvoiceRows();
        break;
    }
  }

  private void inflateLayout() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // With attachToRoot true the layout's views become children of this view, so the returned view
    // is this view and findViewById searches those children.
    bindViews(inflater.inflate(R.layout.layout_order_statistics, this, true));
  }

  private void bindViews(View view) {
    this.timeTextView = view.findViewById(R.id.order_statistics_time);
    this.costTextView = view.findViewById(R.id.order_statistics_cost);
    this.distanceTextView = view.findViewById(R.id.order_statistics_distance);

    this.firstIntermediateTextView = view.findViewById(R.id.order_statistics_first_line_text);
    this.secondIntermediateTextView = view.findViewById(R.id.order_statistics_second_line_text);
    this.thirdIntermediateTextView = view.findViewById(R.id.order_statistics_third_line_text);

    this.firstIntermediateValueTextView = view.findViewById(R.id.order_statistics_first_line_value);
    this.secondIntermediateValueTextView = view.findViewById(R.id.order_statistics_second_line_value);
    this.thirdIntermediateValueTextView = view.findViewById(R.id.order_statistics_third_line_value);

    // Must run after the fields are bound, because applyDisplayTypeLayout reads timeTextView's
    // parent and layout params.
    applyDisplayTypeLayout();
  }

  private void updateInvoiceRows() {
    @Nullable InvoiceParams invoiceParams = getInvoiceParams();
    // Rows are shown only when sharing is enabled, in step with setSummaryTexts, which also blanks
    // the cost text when sharing is off.
    if ((null == invoiceParams) || !OrderManager.getInstance().isShareEnabled()) {
      hideInvoiceRows();
      return;
    }

    // Every row is hidden first because the filler only makes visible the rows it writes. For
    // example, bonuses + card + commission fills three rows; a later cash-only refresh fills one,
    // and the other two must already be gone.
    hideInvoiceRows();

    InvoiceRowsFiller invoiceFiller = new InvoiceRowsFiller();
    invoiceFiller.fillRows(invoiceParams);
  }

  private void hideInvoiceRows() {
    setRowVisibility(this.firstIntermediateTextView, this.firstIntermediateValueTextView, View.GONE);
    setRowVisibility(this.secondIntermediateTextView, this.secondIntermediateValueTextView, View.GONE);
    setRowVisibility(this.thirdIntermediateTextView, this.thirdIntermediateValueTextView, View.GONE);
  }

  /**
   * The second argument goes to distanceTextView and the third to costTextView; callers pass time,
   * distance and amount in that order. The cost text becomes null whenever sharing is disabled.
   */
  private void setSummaryTexts(String duration, String cost, String amount) {
    this.timeTextView.setText(duration);
    this.costTextView.setText(OrderManager
      .getInstance()
      .isShareEnabled() ? amount : null);
    this.distanceTextView.setText(cost);
  }

  private void setRowVisibility(TextView firstRow, TextView secondRow, int visibility) {
    firstRow.setVisibility(visibility);
    secondRow.setVisibility(visibility);
  }

  private void applyDisplayTypeLayout() {
    // Expects the time view's direct parent to be a ConstraintLayout; any other parent type throws
    // ClassCastException here.
    ConstraintLayout topLayout = (ConstraintLayout) this.timeTextView.getParent();

    Resources resources = getResources();
    if (isPaymentOrCompletion()) {
      topLayout.setPadding(
        (int) resources.getDimension(R.dimen.extra_extra_large_margin),
        (int) resources.getDimension(R.dimen.smallest_margin),
        (int) resources.getDimension(R.dimen.extra_extra_large_margin),
        (int) resources.getDimension(R.dimen.smallest_margin)
      );

      ((ViewGroup.MarginLayoutParams) this.timeTextView
        .getLayoutParams())
        .setMarginStart(0);
      // Passing the same params object back makes the view request a new layout with the changed
      // margin; editing the params alone does not.
      this.timeTextView.setLayoutParams(this.timeTextView.getLayoutParams());

      ((ViewGroup.MarginLayoutParams) this.distanceTextView
        .getLayoutParams())
        .setMarginEnd(0);
      this.distanceTextView.setLayoutParams(this.distanceTextView.getLayoutParams());

      this.costTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.invoice_text_size));
    } else {
      topLayout.setPadding(
        (int) resources.getDimension(R.dimen.checkbox_vertical_margin),
        (int) resources.getDimension(R.dimen.smallest_margin),
        (int) resources.getDimension(R.dimen.checkbox_vertical_margin),
        (int) resources.getDimension(R.dimen.smallest_margin)
      );

      ((ViewGroup.MarginLayoutParams) this.timeTextView
        .getLayoutParams())
        .setMarginStart((int) resources.getDimension(R.dimen.invoice_horizontal_margin));
      this.timeTextView.setLayoutParams(this.timeTextView.getLayoutParams());

      ((ViewGroup.MarginLayoutParams) this.distanceTextView
        .getLayoutParams())
        .setMarginEnd((int) resources.getDimension(R.dimen.invoice_horizontal_margin));
      this.distanceTextView.setLayoutParams(this.distanceTextView.getLayoutParams());

      this.costTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.extra_text_size));
    }

    this.invalidate();
  }

  private boolean isPaymentOrCompletion() {
    // "history" and any unknown type yield false.
    return (this.currentDisplayType != null) && (
      this.currentDisplayType.equals("completion") ||
        this.currentDisplayType.equals("payment")
    );
  }

  /**
   * When the payment succeeded, shows the session price; otherwise shows the cost chosen by
   * getNonHoldCostAmountValue.
   */
  private String getAmountString() {
    SessionManager sessionManager = SessionManager.getInstance();
    PaymentState paymentState = sessionManager.getState();
    // Both display types check the same paid flag
    if (this.currentDisplayType.equals("completion") ?
      paymentState.isPaidSuccessfully() : paymentState.isPaidSuccessfully()) {
      return sessionManager.formatPrice(sessionManager.getPrice());
    } else {
      return getNonHoldCostAmountValue();
    }
  }

  @Nullable
  private InvoiceParams getInvoiceParams() {
    // All sums start at zero, so a type other than "completion" or "history" yields params with no
    // positive part, and the filler writes no row.
    double discount = 0;
    double cashSum = 0;
    double cashless = 0;
    double card = 0;
    double gPay = 0;
    SessionManager sessionManager = SessionManager.getInstance();
    String paymentName = null;

    if (this.currentDisplayType.equals("completion")) {
      PaymentState paymentState = sessionManager.getState();

      // The paid amount from the payment state is used as the discount, so any positive value puts
      // the bonuses row first.
      discount = paymentState.getPaidAmount();
      cashSum = paymentState.getCashPart();
      cashless = paymentState.getCashlessPart();
      card = paymentState.getCardPart();
      gPay = paymentState.getGPayPart();

      @Nullable Order currentOrder = OrderManager.getInstance().getOrder();

      // In completion, the driver name of the current order becomes the title of the cashless row.
      // With no order it is null, and formatTitle falls back to the string resource.
      paymentName = (null == currentOrder) ? null : currentOrder.getDriverName();
    } else if (this.currentDisplayType.equals("history")) {
      @Nullable OrderInfo orderInfo = this.currentHistoryItem;
      if (null == orderInfo) {
        // The null return makes updateInvoiceRows hide every row.
        return null;
      }

      @Nullable Fare orderFare = orderInfo.getFare();
      // A missing fare leaves all sums at zero. gPay is never read from a fare, so history never
      // shows the commission row.
      if (null != orderFare) {
        discount = orderFare.getDiscount();
        cashSum = orderFare.getCashSum();
        cashless = orderFare.getCashlessSum();
        card = orderFare.getCardSum();
      }

      // In history, the tariff name is the title of the cashless row.
      paymentName = orderInfo.getTariffName();
    }

    return new InvoiceParams(discount, cashSum, cashless, card, gPay, paymentName);
  }

  private String getNonHoldCostAmountValue() {
    SessionManager sessionManager = SessionManager.getInstance();
    // The && binds before ?:, so the total cost is shown only in completion with a card payment;
    // every other case shows the session price.
    return sessionManager.formatPrice(this.currentDisplayType.equals("completion") && sessionManager
      .getState()
      .isCardPayment() ? sessionManager.getTotalCost() : sessionManager.getPrice());
  }

  /**
   * Plain holder of the sums that decide which invoice rows appear; InvoiceRowsFiller reads its
   * fields directly.
   */
  private static class InvoiceParams {
    double discount;
    double cashSum;
    double cashless;
    double card;
    double gPay;

    @Nullable String paymentName;

    InvoiceParams(
      double discount, double cashSum, double cashless, double card, double gPay,
      @Nullable String paymentName
    ) {
      this.discount = discount;
      this.cashSum = cashSum;
      this.cashless = cashless;
      this.card = card;
      this.gPay = gPay;
      this.paymentName = paymentName;
    }
  }

  /**
   * Non-static, so it can write the outer view's row TextViews and call getResources. It fills
   * rows top-down and relies on all rows having been hidden beforehand.
   */
  private class InvoiceRowsFiller {
    void fillRows(@Nullable InvoiceParams params) {
      if (null == params) {
        return;
      }

      // Only a strictly positive discount takes the bonuses path, which pushes every later row
      // down by one.
      if (params.discount > 0) {
        fillRowsWithBonuses(params);
      } else {
        fillRowsWithoutBonuses(params);
      }
    }

    private void fillRowsWithoutBonuses(@NonNull InvoiceParams params) {
      SessionManager sessionManager = SessionManager.getInstance();
      // Card takes precedence: when a card part exists, cash and cashless parts are not shown.
      // Example: card 300, gPay 15, cash 100 gives row one card 300, row two commission 15, and
      // the cash is not shown.
      if (params.card > 0) {
        setFirstLineFromResource(R.string.order_statistics_card, sessionManager.formatPrice(params.card));

        if (params.gPay > 0) {
          setSecondLineFromResource(R.string.order_statistics_card_commission, sessionManager.formatPrice(params.gPay));
        }
      } else if ((params.cashSum > 0) && (params.cashless > 0)) {
        setFirstLineFromResource(R.string.order_statistics_cash, sessionManager.formatPrice(params.cashSum));
        setSecondLineText(formatTitle(params.paymentName), sessionManager.formatPrice(params.cashless));
      } else if (params.cashless > 0) {
        setFirstLineText(formatTitle(params.paymentName), sessionManager.formatPrice(params.cashless));
      } else if (params.cashSum > 0) {
        setFirstLineFromResource(R.string.order_statistics_cash, sessionManager.formatPrice(params.cashSum));
      }
    }

    @Nullable
    private String formatTitle(@Nullable String paymentName) {
      // A non-empty name gets a colon appended; a null or empty name uses the generic cashless
      // string.
      if (!TextUtils.isEmpty(paymentName)) {
        return paymentName + ":";
      } else {
        return getResources().getString(R.string.order_statistics_cashless);
      }
    }

    private void fillRowsWithBonuses(@NonNull InvoiceParams params) {
      SessionManager sessionManager = SessionManager.getInstance();
      // The discount goes through String.valueOf, not formatPrice, so 50 appears as "50.0" with no
      // currency formatting.
      setFirstLineFromResource(R.string.order_statistics_bonuses, String.valueOf(params.discount));

      if (params.card > 0) {
        setSecondLineFromResource(R.string.order_statistics_card, sessionManager.formatPrice(params.card));

        if (params.gPay > 0) {
          setThirdLineFromResource(R.string.order_statistics_card_commission, sessionManager.formatPrice(params.gPay));
        }
      } else if ((params.cashSum > 0) && (params.cashless > 0)) {
        setSecondLineFromResource(R.string.order_statistics_cash, sessionManager.formatPrice(params.cashSum));
        setThirdLineText(formatTitle(params.paymentName), sessionManager.formatPrice(params.cashless));
      } else if (params.cashless > 0) {
        setSecondLineText(formatTitle(params.paymentName), sessionManager.formatPrice(params.cashless));
      } else if (params.cashSum > 0) {
        setSecondLineFromResource(R.string.order_statistics_cash, sessionManager.formatPrice(params.cashSum));
      }
    }

    private void setFirstLineFromResource(int resId, String text) {
      String paymentStateName = getResources().getString(resId);
      setFirstLineText(paymentStateName, text);
    }

    private void setFirstLineText(String name, String value) {
      setRowTexts(
        firstIntermediateTextView,
        firstIntermediateValueTextView,
        name,
        value
      );
    }

    private void setSecondLineFromResource(int resId, String text) {
      String paymentStateName = getResources().getString(resId);
      setSecondLineText(paymentStateName, text);
    }

    private void setSecondLineText(String name, String value) {
      setRowTexts(
        secondIntermediateTextView,
        secondIntermediateValueTextView,
        name,
        value
      );
    }

    private void setThirdLineFromResource(int resId, String text) {
      String paymentStateText = getResources().getString(resId);
      setThirdLineText(paymentStateText, text);
    }

    private void setThirdLineText(String name, String value) {
      setRowTexts(
        thirdIntermediateTextView,
        thirdIntermediateValueTextView,
        name,
        value
      );
    }

    /**
     * Makes both views visible before setting their text; a row not written here stays as
     * hideInvoiceRows left it.
     */
    private void setRowTexts(TextView row, TextView value, String text, String valueText) {
      setRowVisibility(row, value, View.VISIBLE);
      row.setText(text);
      value.setText(valueText);
    }
  }
}
