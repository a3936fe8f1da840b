package ru.zenrenix.taxophone.utils.animation;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ColorAnimationUtils {

    private static final long DURATION = 200;

    private ColorAnimationUtils() {
    }

    // Animates the background from one colour to the other unless it already shows the target colour
    public static void setBackgroundColorIfChanged(View view, int fromColor, int toColor) {
        if (view == null) return;

        Drawable background = view.getBackground();
        if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == toColor) return;

        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> view.setBackgroundColor((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    public static void setBackgroundColorIfChanged(TextView view, int fromColor, int toColor) {
        setBackgroundColorIfChanged((View) view, fromColor, toColor);
    }

    public static void setTextColorIfChanged(TextView view, int fromColor, int toColor) {
        if (view == null || view.getCurrentTextColor() == toColor) return;

        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> view.setTextColor((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    public static void setAlphaIfChanged(ImageView view, float alpha) {
        if (view == null || view.getAlpha() == alpha) return;

        view.animate().alpha(alpha).setDuration(DURATION).start();
    }
}
