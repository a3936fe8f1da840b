/*
 * Static helpers that run 200 ms view transitions: an alpha fade, a background colour blend and a
 * text colour blend. ArgbEvaluator blends colours channel by channel. Solid-colour backgrounds and
 * text are driven through ObjectAnimator property setters, while shape backgrounds get a
 * ValueAnimator whose listener writes each frame's colour into the drawable. Backgrounds of any
 * other drawable type are left unchanged.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

class ColorTransitions {

    /**
     * Shared by the alpha, solid-background and text transitions so they change at a constant
     * rate.
     */
    private static final Interpolator linearInterpolator = new LinearInterpolator();

    private static void applyGradientColor(GradientDrawable mutableDrawable, ValueAnimator animation) {
        mutableDrawable.setColor((int) animation.getAnimatedValue());
    }

    static void animateAlpha(View view, float alpha) {
        view.animate()
                .alpha(alpha)
                .setInterpolator(linearInterpolator)
                .setDuration(200)
                .start();
    }

    static void animateBackgroundColor(View view, int startColor, int finishColor) {
        if (view.getBackground() instanceof ColorDrawable) {
            ColorDrawable currentDrawable = (ColorDrawable) view.getBackground();
            // Compared with finishColor, so a repeated call toward the colour already shown does
            // nothing; otherwise the run always begins at startColor, whatever is currently
            // displayed.
            if (currentDrawable != null && currentDrawable.getColor() != finishColor) {
                // The "backgroundColor" property resolves to View.setBackgroundColor, which
                // receives each blended colour.
                ValueAnimator backgroundColorAnimator = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), startColor, finishColor);
                backgroundColorAnimator.setInterpolator(linearInterpolator);
                backgroundColorAnimator.setDuration(200);
                backgroundColorAnimator.start();
            }
        } else if (view.getBackground() instanceof GradientDrawable) {
            GradientDrawable currentDrawable = (GradientDrawable) view.getBackground();
            if (currentDrawable != null) {
                ValueAnimator animator;
                ValueAnimator.AnimatorUpdateListener listener;
                // GradientDrawable.getColor() exists only from API 24, so only there is the
                // already-at-target check possible; older versions always animate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ColorStateList colorStateList = currentDrawable.getColor();
                    // A gradient without a solid colour state list is not animated at all.
                    if (colorStateList == null || colorStateList.getDefaultColor() == finishColor) {
                        return;
                    }
                    animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, finishColor);
                    animator.setDuration(200);
                    listener = animation -> applyGradientColorAlt(currentDrawable, animation);
                } else {
                    animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, finishColor);
                    animator.setDuration(200);
                    listener = animation -> applyGradientColor(currentDrawable, animation);
                }
                // The listener mutates the view's current background drawable on every frame; no
                // interpolator is set here, so ValueAnimator's default easing applies instead of
                // the linear one.
                animator.addUpdateListener(listener);
                animator.start();
            }
        }
    }

    static void animateTextColor(TextView textView, int startColor, int endColor) {
        if (textView.getCurrentTextColor() != endColor) {
            // The "textColor" property maps to TextView.setTextColor(int), so any colour state
            // list on the text is replaced by a single colour.
            ValueAnimator backgroundColorAnimator = ObjectAnimator.ofObject(textView, "textColor", new ArgbEvaluator(), startColor, endColor);
            backgroundColorAnimator.setDuration(200);
            backgroundColorAnimator.setInterpolator(linearInterpolator);
            backgroundColorAnimator.start();
        }
    }

    private static void applyGradientColorAlt(GradientDrawable mutableDrawable, ValueAnimator animation) {
        mutableDrawable.setColor((int) animation.getAnimatedValue());
    }

}
