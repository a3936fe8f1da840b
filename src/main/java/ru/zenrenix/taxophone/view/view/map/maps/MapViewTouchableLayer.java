/*
 * Turns raw touches on an inflated child area into map callbacks, telling quick taps and
 * one-second long presses apart from drags the map should get. Each event goes through
 * dispatchTouch: with interaction disabled it is consumed silently, and with long presses disabled
 * it is forwarded as is. Otherwise a down arms a delayed runnable through
 * schedulePendingLongPress, and events are withheld from the listener while that press is pending
 * or has fired. When a move leaves the slop, the press is cancelled and the listener first gets a
 * synthesized down.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MapViewTouchableLayer extends BaseView {

    private View touchArea;

    private double downX;
    private double downY;
    /**
     * Time of the latest ACTION_DOWN in milliseconds; a release within 200 ms of it counts as a
     * tap.
     */
    private long downTime = -1;

    private Handler handler;
    private Runnable longPressRunnable;
    private boolean longPressPending;
    private boolean longPressable;
    private boolean downDispatched;
    private boolean multiTouchDispatched;
    /**
     * True once onLongPress has fired; it keeps the rest of that gesture from reaching onMapTouch
     * and stops a new press being queued until the next down.
     */
    private boolean longPressed;

    private TouchListener listener;

    private boolean userInteractionEnabled;

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public MapViewTouchableLayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    /**
     * A drift of 20 px or more on either axis, or a second pointer, cancels the queued press.
     * Staying inside only queues one if none is outstanding, since schedulePendingLongPress
     * ignores repeat calls.
     */
    private void handleMove(MotionEvent event) {
        if (!isWithinTapSlop(event)) {
            cancelLongPress();
        }
        else if (!longPressed) {
            schedulePendingLongPress(event);
        }
    }

    private boolean dispatchTouch(View v, MotionEvent event) {
        if (!userInteractionEnabled) {
            v.performClick();
            return true;
        }

        if (longPressable) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    longPressed = false;
                    downDispatched = false;
                    multiTouchDispatched = false;
                    downX = event.getX();
                    downY = event.getY();
                    // без break: нажатие обрабатывается так же, как перемещение
                case MotionEvent.ACTION_MOVE:
                    handleMove(event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    cancelLongPress();
                    // A release within 200 ms and inside the slop goes only to onTap and is not
                    // forwarded to onMapTouch; this runs for cancel as well as up.
                    if (handleTapUp(event)) {
                        return true;
                    }
                    break;
            }

            // A plain down always stops here, because it has just queued a press. For example, a
            // finger held still for 1000 ms fires onLongPress, and none of its events ever reach
            // onMapTouch.
            if (isLongPressPending() || longPressed) {
                v.performClick();
                return true;
            }

            // слушатель ещё не получил ACTION_DOWN - отправляем его перед текущим событием
            if (!downDispatched) {
                int action = event.getAction();
                // The action is swapped and then restored, so the same event object carries both
                // the synthesized down and the real event.
                event.setAction(MotionEvent.ACTION_DOWN);
                notifyTouch(event);
                event.setAction(action);
                downDispatched = true;
            }

            if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
                multiTouchDispatched = true;
            }
            else if (event.getPointerCount() > 1 && !multiTouchDispatched) {
                int action = event.getAction();
                event.setAction(MotionEvent.ACTION_POINTER_2_DOWN);
                notifyTouch(event);
                event.setAction(action);
            }
            notifyTouch(event);
        } else {
            notifyTouch(event);
        }
        v.performClick();
        return true;
    }

    private void notifyTouch(MotionEvent e) {
        if (listener != null) {
            listener.onMapTouch(e);
        }
    }

    private boolean isWithinTapSlop(MotionEvent event) {
        return downX == 0 || downY == 0 || (Math.abs(downX - event.getX()) < 20 && Math.abs(downY - event.getY()) < 20 && event.getPointerCount() == 1);
    }

    /**
     * The guard makes this a no-op while a press is outstanding. The event is copied because the
     * framework may reuse the original after dispatch. The no-argument Handler posts to the
     * calling thread's looper.
     */
    private void schedulePendingLongPress(MotionEvent e) {
        if (handler == null && longPressRunnable == null) {
            longPressPending = true;
            handler = new Handler();
            MotionEvent copy = MotionEvent.obtain(e);
            longPressRunnable = () -> fireLongPress(copy);
            handler.postDelayed(longPressRunnable, 1000);

        }
    }

    private void attachTouchListener() {
        touchArea.setOnTouchListener((v, event) -> dispatchTouch(v, event));
    }

    private boolean handleTapUp(MotionEvent event) {
        // Example: a down at (100, 100) and an up 150 ms later at (110, 95) is a tap. An up after
        // 250 ms, or one at (125, 100), is not.
        boolean isTap = System.currentTimeMillis() - downTime <= 200;
        boolean isWithinTapSlop = Math.abs(downX - event.getX()) < 20 && Math.abs(downY - event.getY()) < 20 && event.getPointerCount() == 1;

        if (isTap && isWithinTapSlop && listener != null) {
            listener.onTap(event);
        }
        return isTap && isWithinTapSlop;
    }

    public void cancelLongPress() {
        if (handler != null && longPressRunnable != null) {
            handler.removeCallbacks(longPressRunnable);
            handler = null;
            longPressRunnable = null;
        }
        longPressPending = false;
    }

    private void fireLongPress(MotionEvent e) {
        if (longPressPending && listener != null && e.getPointerCount() == 1) {
            listener.onLongPress(e);
            longPressed = true;
        }
        handler = null;
        longPressRunnable = null;
        longPressPending = false;
    }

    @Override
    public void refreshViews() {
        // The touch listener is installed only while the view is attached, so touches are handled
        // only after a refresh in that state.
        if (isAttached()) {
            attachTouchListener();
        }
    }

    public void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_map_view_touchable_layer, this, true);
        touchArea = findViewById(R.id.map_view_touchable_layer);
    }

    public boolean isLongPressPending() {
        return handler != null && longPressRunnable != null;
    }

    public boolean getLongPressed() {
        return longPressed;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes any queued press so the runnable cannot call the listener after the view leaves
        // the window.
        cancelLongPress();
        super.onDetachedFromWindow();
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    /**
     * Defaults to false, so dispatchTouch swallows every touch without calling the listener until
     * this is enabled.
     */
    public void setMapUserInteractionEnabled(boolean enabled) {
        userInteractionEnabled = enabled;
    }

    public interface TouchListener {
        void onMapTouch(MotionEvent event);

        void onTap(MotionEvent event);

        void onLongPress(MotionEvent event);
    }
}
