/*
 * Fades a pair of text views together, giving both the same duration and an accelerate
 * interpolator, and reports completion through a single listener.
 */
package ru.zenrenix.taxophone.animation;

import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

class TextFadeHelper {

	/**
	 * The parameter named distance is used as the duration for both animators. onEnd is attached
	 * only to statusAlpha, so it fires once. Both animators start back to back with equal
	 * durations, so that one callback marks the end of the pair.
	 */
	static void fadeOut(TextView costView, TextView statusView, PropertyAnimator.EndListener onEnd, int distance) {
        PropertyAnimator costAlpha = AnimationHelper.createPropertyAnimator(costView, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, distance);
        costAlpha.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator statusAlpha = AnimationHelper.createPropertyAnimator(statusView, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, distance);
        statusAlpha.setInterpolator(new AccelerateInterpolator());

        if (onEnd != null) {
            statusAlpha.setEndListener(onEnd);
        }

        costAlpha.animateForward();
        statusAlpha.animateForward();
    }

    /**
     * Works like fadeOut, with alpha going from 0 to 1.
     */
    static void fadeIn(TextView costView, TextView statusView, PropertyAnimator.EndListener onEnd, int distance) {
        PropertyAnimator costAlpha = AnimationHelper.createPropertyAnimator(costView, AnimationHelper.AnimatedProperty.ALPHA, 0, 1, distance);
        costAlpha.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator statusAlpha = AnimationHelper.createPropertyAnimator(statusView, AnimationHelper.AnimatedProperty.ALPHA, 0, 1, distance);
        statusAlpha.setInterpolator(new AccelerateInterpolator());

        if (onEnd != null) {
            statusAlpha.setEndListener(onEnd);
        }

        costAlpha.animateForward();
        statusAlpha.animateForward();
    }

}
