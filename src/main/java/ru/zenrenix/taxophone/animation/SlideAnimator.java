/*
 * Builds one accelerating translation animation for a view along a single axis, chosen from the
 * given start and end offsets; start() runs it.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

public class SlideAnimator {
    /**
     * Start and end translation offsets for both axes, where two zero Y values select the X axis.
     */
    static class SlideValues {
        float startX;
        float endX;
        float startY;
        float endY;

        SlideValues(float startX, float endX, float startY, float endY) {
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
        }
    }

    private ObjectAnimator animator;

    SlideAnimator(View view, SlideValues slideValues, long animationDuration) {
        Property<View, Float> animationProperty;
        float[] values;
        // X is animated only when both Y values are zero. Any nonzero Y value switches to Y, and
        // the X values are then ignored.
        if (slideValues.startY == 0 && slideValues.endY == 0) {
            animationProperty = View.TRANSLATION_X;
            values = new float[]{slideValues.startX, slideValues.endX};
        } else {
            animationProperty = View.TRANSLATION_Y;
            values = new float[]{slideValues.startY, slideValues.endY};
        }
        animator = ObjectAnimator.ofFloat(view, animationProperty, values);
        animator.setDuration(animationDuration);
        animator.setInterpolator(new AccelerateInterpolator());
    }

    static float getSlideOffset(final View view) {
        // One and a half widths, so a 400 px wide view gives 600, enough for a translation to
        // carry it beyond its own width.
        return view.getWidth() * 1.5f;
    }

    public void start() {
        animator.start();
    }
}
