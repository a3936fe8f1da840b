/*
 * Renders one history order: a header from the finish time, a departure address, optional
 * intermediate stops, an arrival address and, in list mode, a total amount. Callers set the
 * DisplayType and OrderInfo through setters that do not redraw, then call refreshViews.
 * refreshViews binds the parts in a fixed order and does nothing until the view is attached and an
 * item is set. DETAIL shows the stops and hides the amount, separator and more icon; LIST hides
 * the stops and shows the amount only when sharing is enabled.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cache.OrderCacheManager;
import ru.zenrenix.taxophone.provider.order.OrderInfo;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class OrdersHistoryAddressView extends BaseView {
  /**
   * Starts null. A null type hides the stops as LIST does, but takes the DETAIL branch for the
   * amount and buttons.
   */
  private DisplayType displayType;
  @Nullable private OrderInfo ordersHistoryItem;

  private TextView headerView;
  private TextView departureTitleView;
  private TextView departureSubtitleView;
  private TextView departurePlaceholderView;
  private TextView arrivalTitleView;
  private TextView arrivalSubtitleView;
  private TextView arrivalPlaceholderView;
  private TextView totalAmountView;

  private LinearLayout stopsBlock;
  private View separatorView;
  private ImageView moreIconView;

  public OrdersHistoryAddressView(Context context) {
    super(context);
    initViews();
  }

  public OrdersHistoryAddressView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public OrdersHistoryAddressView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  /**
   * Neither this setter nor setOrdersHistoryItem redraws; refreshViews must be called afterwards.
   */
  public void setDisplayType(@NonNull DisplayType displayType) {
    this.displayType = displayType;
  }

  public void setOrdersHistoryItem(@Nullable OrderInfo ordersHistoryItem) {
    this.ordersHistoryItem = ordersHistoryItem;
  }

  @Override
  public void refreshViews() {
    if (!isAttached() || (null == this.ordersHistoryItem)) {
      return;
    }

    bindHeader();
    bindDeparture();
    bindStops();
    bindArrival();
    bindAmountAndButtons();
  }

  /**
   * The currency pattern from SessionManager is applied with the system locale, so decimal
   * separators follow the device settings.
   */
  private String formatAmount(double total) {
    return String.format(
      LocaleManager.getInstance().getSystemLocale(),
      SessionManager.getInstance().getCurrencyFormat(),
      total
    );
  }

  /**
   * Does nothing for a null view. The params must be MarginLayoutParams; setLayoutParams and
   * requestLayout make the new margin take effect.
   */
  private void setRightMargin(View view, int rightMargin) {
    if (null != view) {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      params.rightMargin = rightMargin;

      view.setLayoutParams(params);
      view.requestLayout();
    }
  }

  private void initViews() {
    // Inflated with attachToRoot false and then added, so the root element's layout attributes
    // become its layout params when it is added to this view.
    View rootView = LayoutInflater
      .from(getContext())
      .inflate(R.layout.layout_order_history_address_view, this, false);
    addView(rootView);

    this.headerView = rootView.findViewById(R.id.order_item_header);
    this.departureTitleView = rootView.findViewById(R.id.departure_title);
    this.departureSubtitleView = rootView.findViewById(R.id.departure_subtitle);
    this.departurePlaceholderView = rootView.findViewById(R.id.departure_placeholder);
    this.arrivalTitleView = rootView.findViewById(R.id.arrival_title);
    this.arrivalSubtitleView = rootView.findViewById(R.id.arrival_subtitle);
    this.arrivalPlaceholderView = rootView.findViewById(R.id.arrival_placeholder);
    this.totalAmountView = rootView.findViewById(R.id.total_amount);
    this.stopsBlock = rootView.findViewById(R.id.stops_block);
    this.separatorView = rootView.findViewById(R.id.address_view_separator);
    this.moreIconView = rootView.findViewById(R.id.options_more_icon);
  }

  private void bindHeader() {
    OrderCacheManager orderCacheManager = OrderCacheManager.getInstance();
    // The header text is whatever OrderCacheManager returns for the item's finish time.
    this.headerView.setText(orderCacheManager.getStringValue(this.ordersHistoryItem.getFinishTime()));
  }

  private void bindDeparture() {
    @Nullable OrderAddress orderAddress = this.ordersHistoryItem.getFirstAddress();
    // A null address returns early, leaving whatever text the departure views already held.
    if (null == orderAddress) {
      return;
    }

    // A known place name splits the address into title and subtitle; without one, the full display
    // text goes to the placeholder. The unused views are cleared in each case so a reused view
    // shows no stale text.
    if (!TextUtils.isEmpty(orderAddress.findKnownPlace())) {
      this.departurePlaceholderView.setText(null);

      this.departureTitleView.setText(orderAddress.getDisplayText(
        OrderAddress.Direction.DEPARTURE,
        " "
      ));

      this.departureSubtitleView.setText(orderAddress.findKnownPlace());
    } else {
      this.departureTitleView.setText(null);
      this.departureSubtitleView.setText(null);
      this.departurePlaceholderView.setText(orderAddress.getDisplayText(
        OrderAddress.Direction.DEPARTURE,
        " "
      ));
    }
  }

  private void bindStops() {
    if (this.displayType == DisplayType.DETAIL) {
      // The item must return a non-null list; Collections.unmodifiableList throws
      // NullPointerException on null.
      List<OrderAddress> intermediateAddressList = Collections.unmodifiableList(this.ordersHistoryItem.getIntermediateAddresses());
      if (!intermediateAddressList.isEmpty()) {
        this.stopsBlock.setVisibility(View.VISIBLE);
        // Clearing before re-adding keeps repeated refreshes from stacking duplicate stops.
        if (this.stopsBlock.getChildCount() > 0) {
          this.stopsBlock.removeAllViews();
        }

        int size = intermediateAddressList.size();
        // Null addresses and failed inflations are skipped, but the last-item check uses the list
        // index, so a skipped final entry leaves the bottom margin on the last visible stop.
        for (int i = 0; i < size; i++) {
          OrderAddress orderAddress = intermediateAddressList.get(i);
          if (null == orderAddress) {
            continue;
          }

          View singleAddressView = getSingleAddressView();
          if (null == singleAddressView) {
            continue;
          }

          TextView singleItemPlaceholder = singleAddressView.findViewById(R.id.address_placeholder);
          TextView singleItemTitle = singleAddressView.findViewById(R.id.address_title);
          TextView singleItemSubtitle = singleAddressView.findViewById(R.id.address_subtitle);
          if (!TextUtils.isEmpty(orderAddress.findKnownPlace())) {
            singleItemPlaceholder.setText(null);
            // Intermediate stops use the ARRIVAL direction text, like the final address.
            singleItemTitle.setText(orderAddress.getDisplayText(
              OrderAddress.Direction.ARRIVAL,
              " "
            ));
            singleItemSubtitle.setText(orderAddress.findKnownPlace());
          } else {
            singleItemTitle.setText(null);
            singleItemSubtitle.setText(null);
            singleItemPlaceholder.setText(orderAddress.getDisplayText(
              OrderAddress.Direction.ARRIVAL,
              " "
            ));
          }

          this.stopsBlock.addView(singleAddressView);

          if (i < (size - 1)) {
            // After addView with no params, the LinearLayout has generated
            // LinearLayout.LayoutParams for the child, which makes this cast valid.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) singleAddressView.getLayoutParams();
            // Every stop except the last gets a bottom gap. Example: with three stops, indexes 0
            // and 1 get the margin and index 2 does not.
            params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.smallest_margin));
            singleAddressView.setLayoutParams(params);
          }
        }
      } else {
        this.stopsBlock.setVisibility(View.GONE);
      }
    } else {
      this.stopsBlock.setVisibility(View.GONE);
    }
  }

  private void bindArrival() {
    @Nullable OrderAddress orderAddress = this.ordersHistoryItem.getLastAddress();
    if (null == orderAddress) {
      return;
    }

    if (!TextUtils.isEmpty(orderAddress.findKnownPlace())) {
      this.arrivalPlaceholderView.setText(null);

      this.arrivalTitleView.setText(orderAddress.getDisplayText(
        OrderAddress.Direction.ARRIVAL,
        " "
      ));

      this.arrivalSubtitleView.setText(orderAddress.findKnownPlace());
    } else {
      this.arrivalTitleView.setText(null);
      this.arrivalSubtitleView.setText(null);
      this.arrivalPlaceholderView.setText(orderAddress.getDisplayText(
        OrderAddress.Direction.ARRIVAL,
        " "
      ));
    }
  }

  private void bindAmountAndButtons() {
    if (this.displayType == DisplayType.LIST) {
      setRightMargin(this.departureTitleView, 0);

      boolean isShareEnabled = OrderManager
        .getInstance()
        .isShareEnabled();
      this.totalAmountView.setText(isShareEnabled ?
        formatAmount(this.ordersHistoryItem.getSum()) : null);
      // INVISIBLE rather than GONE keeps the amount's space in the row when sharing is off.
      this.totalAmountView.setVisibility(!isShareEnabled ? View.INVISIBLE : View.VISIBLE);
    } else {
      // Detail mode reserves medium_margin to the right of the departure title instead of the zero
      // used in list mode.
      int rightMargin = (int) getContext()
        .getResources()
        .getDimension(R.dimen.medium_margin);
      setRightMargin(this.departureTitleView, rightMargin);

      this.totalAmountView.setText(null);
      this.totalAmountView.setVisibility(View.GONE);

      setSeparatorMargin();
      this.separatorView.setVisibility(View.GONE);

      this.moreIconView.setVisibility(View.GONE);
    }
  }

  @Nullable
  private View getSingleAddressView() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (null != inflater) {
      // With a null parent, the inflated root gets no layout params; they come from addView in
      // bindStops.
      return inflater.inflate(R.layout.layout_order_history_detail_single_address, null);
    } else {
      return null;
    }
  }

  private void setSeparatorMargin() {
    View mainParent = (View) this.separatorView.getParent();
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainParent.getLayoutParams();
    if (null != params) {
      // setMargins takes raw pixels, so this bottom margin does not scale with screen density.
      params.setMargins(0, 0, 0, 25);
      mainParent.setLayoutParams(params);
    }
  }

  /**
   * LIST is the compact row with the total amount; DETAIL adds the intermediate stops and hides
   * the amount, separator and more icon.
   */
  public enum DisplayType {
    LIST, DETAIL
  }
}
