/*
 * Turns fling gestures into left or right swipe callbacks when the motion is mainly horizontal and
 * both long and fast enough.
 */
package ru.zenrenix.taxophone.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    public interface OnSwipeListener {
        void onSwipeRight();
        void onSwipeLeft();
    }

    private OnSwipeListener listener;

    public SwipeGestureListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming every down event keeps the gesture in play, so a later fling is delivered.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float diffX;
        float diffY;
        boolean result = false;
        if (e1 != null && e2 != null) {
            diffX = e2.getX() - e1.getX();
            diffY = e2.getY() - e1.getY();
            // Thresholds are in pixels and pixels per second. For example, diffX -150, diffY 40
            // and velocityX -800 pass the checks and report a left swipe.
            if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                if (diffX > 0) {
                    listener.onSwipeRight();
                } else {
                    listener.onSwipeLeft();
                }
                result = true;
            }
        }
        return result;
    }
}
