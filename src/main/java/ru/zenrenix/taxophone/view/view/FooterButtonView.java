/*
 * Wraps an inflated ConstraintLayout holding a background, an error background, two text views and
 * a progress spinner, and switches between three text layouts. setTextWithMode is the entry point
 * for text: it picks the layout for the TextMode and fills both texts, fading them out and back in
 * when the view is shown and the mode changes. The last background set is kept in savedBackground
 * so that leaving the error state can restore it. setInProgress and setEnabled swap the background
 * and main text for the spinner and back.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.animation.PropertyAnimator;

public class FooterButtonView extends FrameLayout {

  private ProgressBar progressBar;
  private View backgroundView;
  private View errorBackgroundView;
  private TextView firstTextView;
  private TextView secondTextView;
  private ConstraintLayout containerLayout;
  private TextMode textMode;
  private Drawable savedBackground;
  private TextMode lastTextMode;

  public FooterButtonView(Context context) {
    super(context);
    initViews();
  }

  public FooterButtonView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public FooterButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  /**
   * Runs from every constructor, so the child view fields are set before any public method can use
   * them.
   */
  private void initViews() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    // Inflated with attachToRoot false and then added by hand, so containerLayout is the
    // ConstraintLayout itself rather than this FrameLayout, which the ConstraintSet calls below
    // rely on.
    containerLayout = (ConstraintLayout) inflater.inflate(R.layout.layout_footer_button, this, false);
    addView(containerLayout);

    backgroundView = containerLayout.findViewById(R.id.footer_button_background);
    errorBackgroundView = containerLayout.findViewById(R.id.footer_button_error_background);
    secondTextView = containerLayout.findViewById(R.id.footer_button_text_1);
    firstTextView = containerLayout.findViewById(R.id.footer_button_text_0);
    progressBar = containerLayout.findViewById(R.id.footer_button_progress);
  }

  /**
   * Applies the layout with fadeIn false, so in DOUBLE_WORD mode firstTextView stays hidden until
   * the listener passed to the fade-in (showFirstTextForMode in setTextWithMode) makes it visible.
   */
  private void applyTextAnimated(String text0, String text1, TextMode mode, PropertyAnimator.EndListener animationEnd) {
    applyText(text0, text1, mode, false);
    AnimationHelper.fadeInText(secondTextView, firstTextView, animationEnd, 100);
  }

  private void applyText(String text0, String text1, TextMode mode, boolean fadeIn) {
    switch (mode) {
      case DOUBLE_WORD:
        setDoubleWordType(fadeIn);
        break;
      case DOUBLE_LINE:
        applyDoubleLineLayout();
        break;
      case SINGLE:
      default:
        applySingleLayout();
        break;
    }

    firstTextView.setText(text0);
    secondTextView.setText(text1);
    requestLayout();
    // Recorded last so the next setTextWithMode call can compare against it to decide whether the
    // mode changed.
    textMode = mode;
  }

  /**
   * Only DOUBLE_WORD shows the first text; the other modes leave it hidden as their layouts set
   * it.
   */
  private void showFirstTextForMode(TextMode mode) {
    switch (mode) {
      case DOUBLE_WORD:
        firstTextView.setVisibility(VISIBLE);
        break;
      case DOUBLE_LINE:
      case SINGLE:
      default:
        break;
    }
  }

  /**
   * One line at the larger extra_text_size, with the main text starting at guideline_start across
   * the full width and the first text hidden.
   */
  private void applySingleLayout() {
    firstTextView.setVisibility(View.GONE);
    secondTextView.setMaxLines(1);
    secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(R.dimen.extra_text_size));

    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(containerLayout);
    constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start,
            ConstraintSet.START);
    constraintSet.applyTo(containerLayout);
  }

  /**
   * Like the single layout but with two lines at the smaller secondary_text_size, so longer text
   * wraps instead of being cut to one line.
   */
  private void applyDoubleLineLayout() {
    secondTextView.setMaxLines(2);
    secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(R.dimen.secondary_text_size));

    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(containerLayout);
    constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_start,
            ConstraintSet.START);
    constraintSet.applyTo(containerLayout);
    firstTextView.setVisibility(View.GONE);
  }

  /**
   * Joins both texts with no separator, skipping empty ones; for example "12" and "min" give
   * "12min".
   */
  private String getText() {
    String text0 = firstTextView.getText().toString();
    String text1 = secondTextView.getText().toString();

    StringBuilder textBuilder = new StringBuilder();

    if (!TextUtils.isEmpty(text0)){
      textBuilder.append(text0);
    }

    if (!TextUtils.isEmpty(text1)){
      textBuilder.append(text1);
    }

    return textBuilder.toString();
  }

  /**
   * Moves the main text's start to guideline_middle, leaving the left half for firstTextView; it
   * is shown here only when fadeInText is true.
   */
  private void setDoubleWordType(boolean fadeInText) {
    secondTextView.setMaxLines(1);
    secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(R.dimen.extra_text_size));

    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.clone(containerLayout);
    constraintSet.connect(R.id.footer_button_text_1, ConstraintSet.START, R.id.guideline_middle,
            ConstraintSet.START);
    constraintSet.applyTo(containerLayout);

    if (fadeInText) {
      firstTextView.setVisibility(VISIBLE);
    }
  }

  public void setTextResourceWithMode(String text0, int textRes1, TextMode mode) {
    setTextWithMode(text0, getContext().getString(textRes1), mode);
  }

  public void setTextWithMode(String text0, String text1, TextMode mode) {
    // Both texts empty is ignored, so this method cannot clear the button text.
    if (TextUtils.isEmpty(text0) && TextUtils.isEmpty(text1)) return;
    // Skips work when the mode and both texts are unchanged; with a null text0, as setText passes,
    // the equality test is false and the texts are applied again.
    if (mode == textMode && firstTextView.getText().equals(text0) && secondTextView.getText().equals(text1))
      return;

    // Animates only a mode change on a visible view; a text change within the same mode, or any
    // change while hidden, is applied at once.
    if (isShown() && mode != textMode) {
      // Fade the texts out, switch the layout, then fade them back in
      PropertyAnimator.EndListener fadeOutEndListener = () -> applyTextAnimated(text0, text1, mode, () -> showFirstTextForMode(mode));
      AnimationHelper.fadeOutText(secondTextView, firstTextView, fadeOutEndListener, 100);
    } else {
      applyText(text0, text1, mode, true);
    }

    lastTextMode = mode;
  }

  @Override
  public boolean isEnabled() {
    return backgroundView.isEnabled();
  }

  @Override
  public void setBackgroundColor(int colorRes) {
    backgroundView.setBackgroundColor(colorRes);
    savedBackground = backgroundView.getBackground();
    if (backgroundView.getVisibility() != View.VISIBLE) {
      backgroundView.setVisibility(View.VISIBLE);
    }
    errorBackgroundView.setVisibility(View.GONE);
  }

  public void setBackgroundRes(int drawableRes) {
    backgroundView.setBackgroundResource(drawableRes);
    savedBackground = backgroundView.getBackground();
    if (backgroundView.getVisibility() != View.VISIBLE) {
      backgroundView.setVisibility(View.VISIBLE);
    }
    errorBackgroundView.setVisibility(View.GONE);
  }

  public void setClickListener(View.OnClickListener clickListener) {
    containerLayout.setOnClickListener(clickListener);
  }

  /**
   * Also clears any progress state from setInProgress: the background and main text become visible
   * and the spinner is hidden whatever the previous state.
   */
  @Override
  public void setEnabled(boolean enabled) {
    backgroundView.setVisibility(View.VISIBLE);
    backgroundView.setEnabled(enabled);
    containerLayout.setEnabled(enabled);
    secondTextView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
    super.setEnabled(enabled);
  }

  /**
   * Leaving the error state restores the saved background, or falls back to selector_accent_button
   * if no background was ever set; entering it uses INVISIBLE so the normal background keeps its
   * layout space.
   */
  public void setErrorState(boolean errorState) {
    if (!errorState) {
      if (savedBackground != null) {
        backgroundView.setBackground(savedBackground);
      } else {
        backgroundView.setBackgroundResource(R.drawable.selector_accent_button);
      }
      backgroundView.setVisibility(View.VISIBLE);
      errorBackgroundView.setVisibility(View.GONE);
    } else {
      errorBackgroundView.setBackgroundResource(R.drawable.selector_error_state_button);
      backgroundView.setVisibility(View.INVISIBLE);
      errorBackgroundView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The background and container are disabled first so clicks are blocked while the spinner shows.
   */
  public void setInProgress(boolean inProgress) {
    backgroundView.setEnabled(!inProgress);
    containerLayout.setEnabled(!inProgress);

    if (isShown()) {
      // Must run before the visibility changes below so the Fade transition captures and animates
      // them; skipped when not on screen.
      TransitionManager.beginDelayedTransition(containerLayout, new Fade());
    }

    if (inProgress) {
      backgroundView.setVisibility(View.GONE);
      secondTextView.setVisibility(View.GONE);
      progressBar.setVisibility(View.VISIBLE);
    } else {
      backgroundView.setVisibility(View.VISIBLE);
      secondTextView.setVisibility(VISIBLE);
      progressBar.setVisibility(View.GONE);
    }
  }

  public void setText(int textRes) {
    setTextResourceWithMode(null, textRes, TextMode.SINGLE);
  }

  public void setText(String text){
    setTextWithMode(null,text,TextMode.SINGLE);
  }

  public void setTextColor(int textColor) {
    secondTextView.setTextColor(ContextCompat.getColor(getContext(), textColor));
  }

  public void setTextSize(int textSize) {
    secondTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
            getResources().getDimension(textSize));
  }

  public enum TextMode {SINGLE, DOUBLE_WORD, DOUBLE_LINE}
}
