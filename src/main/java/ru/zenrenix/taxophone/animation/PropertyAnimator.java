/*
 * Animates one margin, size or the alpha of a view between two integer values and back, with
 * itself as the animator's lifecycle listener. Forward runs go from startValue to endValue over
 * the full duration, using the custom interpolator if one was set. Backward runs go the other way
 * over three quarters of the duration and are always linear. A new run starts only when none is
 * active; a request made during a run is stored as the pending direction and replayed when that
 * run ends, so repeated toggles never overlap animators.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import ru.zenrenix.taxophone.animation.AnimationHelper.AnimatedProperty;

public class PropertyAnimator implements ValueAnimator.AnimatorListener {

  public interface StartListener {

    void start();
  }

  public interface EndListener {

    void end();
  }

  public enum Direction {ANIMATED, REVERSED}

  private static final Interpolator linearInterpolator = new LinearInterpolator();
  private ValueAnimator animator;
  private AnimatedProperty property;
  private int startValue;
  private int endValue;
  private View view;
  private int duration;
  private boolean forward = true;
  /**
   * Set in onAnimationStart and cleared in onAnimationEnd; decides whether a request starts a run
   * or is only queued.
   */
  private boolean running;
  private Interpolator interpolator;
  /**
   * Direction of the run in progress, or of the last one played.
   */
  private Direction direction;
  /**
   * Latest requested direction; compared with direction when a run ends to decide whether to turn
   * around.
   */
  private Direction pendingDirection;
  private EndListener endListener;
  private StartListener startListener;

  PropertyAnimator(View view, AnimatedProperty property, int startValue, int endValue, int duration) {
    this.view = view;
    this.property = property;
    this.startValue = startValue;
    this.endValue = endValue;
    this.duration = duration;
  }

  private void applyValue(float value) {
    if (view == null) {
      return;
    }
    // The layout params must be MarginLayoutParams or a subclass, otherwise this cast throws
    // ClassCastException, even for ALPHA.
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    if (property.equals(AnimatedProperty.MARGIN_TOP)) {
      // Values are rounded to whole pixels, e.g. 12.5 becomes 13 and 12.4 becomes 12.
      layoutParams.topMargin = Math.round(value);
    } else if (property.equals(AnimatedProperty.MARGIN_BOTTOM)) {
      layoutParams.bottomMargin = Math.round(value);
    } else if (property.equals(AnimatedProperty.MARGIN_LEFT)) {
      layoutParams.leftMargin = Math.round(value);
    } else if (property.equals(AnimatedProperty.MARGIN_RIGHT)) {
      layoutParams.rightMargin = Math.round(value);
    } else if (property.equals(AnimatedProperty.HEIGHT)) {
      layoutParams.height = Math.round(value);
    } else if (property.equals(AnimatedProperty.WIDTH)) {
      layoutParams.width = Math.round(value);
    } else if (property.equals(AnimatedProperty.ALPHA)) {
      // Alpha takes the unrounded value; because the bounds are ints, it can only run between
      // whole values such as 0 and 1.
      view.setAlpha(value);
    }
    // Needed so a changed margin, width or height is applied in the next layout pass.
    view.requestLayout();
  }

  private void updateReverse(ValueAnimator animation) {
    float value = (float) animation.getAnimatedValue();
    applyValue(value);
  }

  private void updateForward(ValueAnimator animation) {
    float value = (float) animation.getAnimatedValue();
    applyValue(value);
  }

  public void animateForward() {
    if (!running) {
      forward = true;
      direction = Direction.ANIMATED;
      animator = ValueAnimator.ofFloat(startValue, endValue);
      animator.setDuration(duration);
      animator.setInterpolator(interpolator != null ? interpolator : linearInterpolator);
      animator.addUpdateListener(PropertyAnimator.this::updateForward);
      animator.addListener(this);
      animator.start();
    }
    // Recorded even during an active run, so asking for forward during a backward run reverses it
    // once that run finishes.
    pendingDirection = Direction.ANIMATED;
  }

  public void setInterpolator(Interpolator interpolator) {
    this.interpolator = interpolator;
  }

  public void setEndListener(EndListener endListener) {
    this.endListener = endListener;
  }

  public void animateBackward() {
    if (!running) {
      forward = false;
      direction = Direction.REVERSED;
      animator = ValueAnimator.ofFloat(endValue, startValue);
      // E.g. a 400 ms forward run gives 300 ms back; the cast truncates, so 201 ms gives 150.
      animator.setDuration((int) (duration * 0.75));
      animator.setInterpolator(linearInterpolator);
      animator.addUpdateListener(PropertyAnimator.this::updateReverse);
      animator.addListener(this);
      animator.start();
    }
    pendingDirection = Direction.REVERSED;
  }

  public boolean isForward() {
    return forward;
  }

  @Override
  public void onAnimationStart(Animator animator) {
    running = true;
    if (startListener != null) {
      startListener.start();
    }
  }

  @Override
  public void onAnimationEnd(Animator animator) {
    // Cleared before the end listener and before any chained run, so the animateForward or
    // animateBackward called below starts a run instead of only queuing.
    running = false;

    if (endListener != null) {
      endListener.end();
    }

    // a direction requested while running is played once the current animation ends
    if (direction.equals(Direction.ANIMATED) && pendingDirection != null && pendingDirection.equals(Direction.REVERSED)) {
      animateBackward();
      return;
    }

    if (direction.equals(Direction.REVERSED) && pendingDirection != null && pendingDirection.equals(Direction.ANIMATED)) {
      animateForward();
      return;
    }
  }

  @Override
  public void onAnimationCancel(Animator animator) {

  }

  @Override
  public void onAnimationRepeat(Animator animator) {

  }

}
