/*
 * Builds one row of a payment options list as a compound view. The row inflates its layout into
 * itself once and caches the child views. It then exposes setters that callers use to fill in
 * text, icons, progress spinners and listeners. Every setter works on the cached children, so
 * bindViews must run before any of them, which is why each constructor calls it right after super.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;

public class PaymentOptionsItemView extends ConstraintLayout {
  private View rootView;

  private TextView titleView;
  private TextView commentView;
  private TextView amountView;

  private ImageView iconView;
  private ImageView checkView;
  private ImageView removeCardIcon;

  private ProgressBar cardProgress;
  private ProgressBar bonusProgress;

  public PaymentOptionsItemView(Context context) {
    super(context);
    bindViews();
  }

  public PaymentOptionsItemView(Context context, AttributeSet attrs) {
    super(context, attrs);
    bindViews();
  }

  public PaymentOptionsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    bindViews();
  }

  /**
   * Inflates with attachToRoot false and then adds the layout explicitly, so the inflated
   * ConstraintLayout becomes the single child of this view. The lookups below search only that
   * child; a missing id leaves its field null, and the matching setter then throws a
   * NullPointerException.
   */
  private void bindViews() {
    ConstraintLayout rootLayout = (ConstraintLayout) LayoutInflater
      .from(getContext())
      .inflate(R.layout.list_item_payment_options, this, false);

    addView(rootLayout);

    this.rootView = rootLayout.findViewById(R.id.item_payment_options_view);
    this.iconView = rootLayout.findViewById(R.id.item_payment_options_icon);
    this.titleView = rootLayout.findViewById(R.id.item_payment_options_title);
    this.commentView = rootLayout.findViewById(R.id.item_payment_options_comment);
    this.amountView = rootLayout.findViewById(R.id.item_payment_options_amount);
    this.checkView = rootLayout.findViewById(R.id.item_payment_options_check);

    this.cardProgress = rootLayout.findViewById(R.id.item_payment_options_cards_progress);
    this.bonusProgress = rootLayout.findViewById(R.id.item_payment_options_bonus_progress);
    this.removeCardIcon = rootLayout.findViewById(R.id.item_payment_card_remove);
  }

  private void setIconState(boolean isAvailable) {
    this.iconView.setAlpha(isAvailable ? 1f : 0f);
  }

  public void setActiveAmount(boolean isActive) {
    // Active amounts use the primary text color and inactive ones the secondary color; the color
    // is resolved from resources on each call.
    this.amountView.setTextColor(ContextCompat.getColor(getContext(), isActive ? R.color.primary_text_color : R.color.secondary_text_color));
  }

  public void setActiveTitle(boolean isActive) {
    this.titleView.setTextColor(ContextCompat.getColor(getContext(), isActive ? R.color.primary_text_color : R.color.secondary_text_color));
  }

  public void setAmount(String amount) {
    this.amountView.setText(amount);
  }

  public void setBonusProgress(boolean isProgress) {
    // GONE rather than INVISIBLE, so a hidden spinner gives up its space in the constraint layout.
    this.bonusProgress.setVisibility(isProgress ? VISIBLE : GONE);
  }

  public void setCardProgress(boolean isProgress) {
    this.cardProgress.setVisibility(isProgress ? VISIBLE : GONE);
  }

  public void setCheckIcon(Drawable drawable) {
    this.checkView.setImageDrawable(drawable);
  }

  public void setClickListener(OnClickListener clickListener) {
    // The listener goes on the inner root view rather than on this outer view, matching where
    // setClickable applies its flags.
    this.rootView.setOnClickListener(clickListener);
  }

  /**
   * Only the inner root changes here; this outer view's own clickable flag is left as it was.
   * Focusable follows clickable, so a non-clickable row also drops out of focus navigation.
   */
  @Override
  public void setClickable(boolean isClickable) {
    rootView.setFocusable(isClickable);
    rootView.setClickable(isClickable);
  }

  /**
   * The comment view is made visible on every call, and nothing in this class sets it back, so it
   * stays shown even if a later call passes an empty string.
   */
  public void setComment(String comment) {
    this.commentView.setText(comment);
    this.commentView.setVisibility(VISIBLE);
  }

  public void setIcon(int resId) {
    this.iconView.setImageResource(resId);
  }

  public void setIcon(Drawable drawable) {
    this.iconView.setImageDrawable(drawable);
  }

  public void setRemoveCardClickListener(OnClickListener clickListener) {
    this.removeCardIcon.setOnClickListener(clickListener);
  }

  public void setRemoveCardImageVisibility(boolean isVisible) {
    // Same GONE pattern as the progress setters, so the row reflows when the remove icon is
    // hidden.
    this.removeCardIcon.setVisibility(isVisible ? VISIBLE : GONE);
  }

  public void setTitle(int resId) {
    this.titleView.setText(resId);
  }

  public void setTitle(String title) {
    this.titleView.setText(title);
  }
}
