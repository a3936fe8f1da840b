/*
 * A ViewPager whose swiping can be turned off with setScrollable and whose page changes animate at
 * a fixed pace. The constructor uses reflection to replace ViewPager's private scroller with
 * FixedDurationScroller, so every startScroll the pager issues lasts 400 ms on a decelerating
 * curve. While scrolling is off, both touch handlers return false without passing the event to
 * ViewPager.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class SmoothScrollableViewPager extends ViewPager {

    private boolean scrollable;

    public SmoothScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollable = true;
        initScroller();
    }

    private void initScroller() {
        try {
            // If mScroller cannot be found or set, the exception is only printed, and the pager
            // keeps its default scroller and animation timing.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Scroller scroller = new FixedDurationScroller(getContext());
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isScrollable() {
        return scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short-circuit means ViewPager never sees the event while scrolling is disabled, so
        // it cannot begin a drag.
        return scrollable && super.onInterceptTouchEvent(event);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollable && super.onTouchEvent(event);

    }

    public void setScrollable(boolean enabled) {
        scrollable = enabled;
    }

    public class FixedDurationScroller extends Scroller {

        FixedDurationScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is ignored, so even a one-pixel programmatic scroll takes 400
            // ms.
            super.startScroll(startX, startY, dx, dy, 400);
        }
    }
}
