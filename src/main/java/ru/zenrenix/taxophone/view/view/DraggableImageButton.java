package ru.zenrenix.taxophone.view.view;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;

import ru.zenrenix.taxophone.R;

/**
 * ImageButton, который может быть перетащен в любое положение по вертикали
 * в границах TopBoundY и BottomBoundY. Нижняя граница устанавливается в onLayout().
 */
@SuppressLint("AppCompatCustomView")
public class DraggableImageButton extends ImageButton {

    private float touchOffsetY;

    /** Позиция касания пальца на кнопке. */
    private float touchStartY = 0f;

    /** Верхняя граница перемещения кнопки по оси Y. */
    private float topBoundY;

    /** Нижняя граница перемещения: изначальная позиция кнопки на экране. */
    private float bottomBoundY;

    /** Слушатель событий перемещения кнопки. */
    private DragListener listener;

    /** Разрешено перетаскивание или нет. */
    private boolean draggable;

    /** Кнопка кликабельная или нет. */
    private boolean clickable;

    public DraggableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetState();
    }

    public DraggableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resetState();
    }

    /**
     * @param startY начальная позиция по оси Y
     * @param x финальная позиция по оси Y на экране
     */
    private void animateTo(float startY, float x) {
        ValueAnimator animator = ValueAnimator.ofFloat(startY, x);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.start();
    }

    /**
     * Вызов метода перемещения кнопки для настройки позиции
     *
     * @param animation - хранит информацию об обновлении анимации
     */
    private void onAnimationUpdate(ValueAnimator animation) {
        float y = (float) animation.getAnimatedValue();
        setY(y);
        if (listener != null) {
            listener.onPositionChanged((float) animation.getAnimatedValue());
            notifyBoundary(y);
        }
    }

    private void resetState() {
        clickable = true;
        draggable = true;
    }

    /**
     * @param y - текущая конечная позиция движений пальцем
     * @return {@code true} если движения пальцем пересекают порог, иначе {@code false}
     */
    private boolean isBeyondThreshold(float y) {
        // Если палец переместился более чем на 15f пикселей относительно начальной точки касания,
        // то мы рассматриваем прикосновение как перемещение, а не как касание.
        return Math.abs(touchStartY - y) > 15f;
    }

    /**
     * Проверяет, достигла ли View одной из границ.<br/>
     * Если переданный параметр равен {@link #topBoundY} или {@link #bottomBoundY}
     * то метод вызывает соответствующий колбэк метод у {@link #listener}
     */
    private void notifyBoundary(float newY) {
        // This uses exact float equality, so it fires only when a value lands exactly on a bound,
        // such as the last animation frame or a clamped setY.
        if (newY == topBoundY && listener != null) {
            listener.onTopReached();
        } else if (newY == bottomBoundY && listener != null) {
            listener.onBottomReached();
        }
    }

    /**
     * Обрабатывает нажатие без перемещения: переводит View в состояние
     * не перетаскиваемого и не кликабельного.<br/>
     * Вызывает метод {@link DragListener#onDragEnded()} у {@link #listener}
     */
    public void endDrag() {
        // This runs only once while the button is clickable. It then disables both clicking and
        // dragging until setClickable or setDraggable turns them back on.
        if (listener != null && clickable) {
            clickable = false;
            draggable = false;
            listener.onDragEnded();
        }
    }

    /**
     * В конце перетаскивания View переводится в позицию верхней или нижней границы.<br/>
     *
     * @param curY - текущая позиция View
     */
    public void snapToBound(float curY) {
        // touchStartY + touchOffsetY is the view's Y at ACTION_DOWN. A release at or below it
        // snaps down, and one above it snaps up. A bound of 0 counts as unset, so nothing snaps
        // toward it.
        if (bottomBoundY != 0 && curY >= touchStartY + touchOffsetY) {
            // вернуть кнопку в нижнее положение
            animateTo(curY, bottomBoundY);
        } else if (topBoundY != 0 && curY < touchStartY + touchOffsetY) {
            // вернуть кнопку в верхнее положение
            animateTo(curY, topBoundY);
        }
    }

    public void rotateIcon(float degree) {
        // The icon is decoded fresh on each call, so the angle is absolute and rotations don't
        // accumulate.
        Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_main_screen_switch);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        setImageBitmap(rotatedBitmap);
    }

    /**
     * Метод вычисляет смещение контента в зависимости от положения {@link DraggableImageButton}.
     * Результат не больше нуля.
     */
    public float calculateOffset(float y) {
        float veryBadNameForDelta = bottomBoundY - topBoundY;
        // For example, with bounds 200 and 800 the range is 600. At y = 300 the proportion is 600
        // / 300 = 2, so the result is (300 - 200) * 2 = 200, returned as -200. When y equals the
        // range, the proportion and the result are 0.
        float proportion = y > veryBadNameForDelta ? y / veryBadNameForDelta : y < veryBadNameForDelta ? veryBadNameForDelta / y : 0;
        float result = (y - topBoundY) * proportion;
        return Math.min(result > 0 ? result * -1 : result, 0);
    }

    /**
     * Метод вычисляет относительное смещение View между верхней и нижней границами.
     *
     * @param y - текущая позиция View
     * @return модуль отношения смещения от верхней границы к расстоянию между границами
     */
    public float getProgress(float y) {
        float top = getTopBoundY();
        float bottom = getBottomBoundY();
        // For example, with bounds 200 and 800, y = 500 gives 0.5. Equal bounds make the
        // denominator zero.
        return Math.abs((y - top) / (bottom - top));
    }

    public float getBottomBoundY() {
        return bottomBoundY;
    }

    public float getTopBoundY() {
        return topBoundY;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The bound is captured once, from the first layout that leaves the view at a nonzero Y.
        if (bottomBoundY == 0f) {
            // Первоначально эта кнопка будет находиться в самом нижнем положении.
            bottomBoundY = getY();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The offset keeps the grabbed point under the finger. For example, with the view
                // at Y 800 and the finger at raw 850 the offset is -50, so moving the finger to
                // 700 puts the view at 650.
                touchOffsetY = getY() - event.getRawY();

                touchStartY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                float curY = event.getRawY() + touchOffsetY;
                if (curY >= topBoundY && curY <= bottomBoundY && draggable) {
                    if (!isBeyondThreshold(event.getRawY())) {
                        endDrag();
                    } else {
                        clickable = false;
                        snapToBound(curY);
                    }
                } else {
                    // A release outside the bounds, or while dragging is disabled, either counts
                    // as a tap or reports the bound it passed.
                    if (!isBeyondThreshold(event.getRawY())) {
                        endDrag();
                    } else if (curY < topBoundY) {
                        setY(topBoundY);
                        if (listener != null) {
                            listener.onTopReached();
                        }
                    } else if (curY > bottomBoundY) {
                        setY(bottomBoundY);
                        if (listener != null) {
                            listener.onBottomReached();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                curY = event.getRawY() + touchOffsetY;
                if (isBeyondThreshold(event.getRawY())) {
                    // Кнопка кликабельна только до начала движения
                    clickable = false;
                    setY(curY);
                }

                if (listener != null) {
                    // This is checked even when the move stayed under the threshold or setY
                    // ignored it.
                    notifyBoundary(curY);
                }
                break;
            default:
                break;
        }

        // Every event is consumed, so the whole gesture stays with this view.
        return true;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        this.clickable = clickable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener callback) {
        // Taps are delivered through DragListener.onDragEnded from endDrag instead.
        throw new IllegalStateException("using DraggableImageButton.setOnClickListener() restricted. Use DraggableImageButton.listener.onButtonClick()");
    }

    public void setTopBoundY(float topBoundY) {
        this.topBoundY = topBoundY;
    }

    @Override
    public void setY(float y) {
        // Positions outside the bounds, or any position while dragging is disabled, are ignored.
        // Every accepted move, including animation frames, also makes the button unclickable.
        if (y >= topBoundY && y <= bottomBoundY && draggable) {
            super.setY(y);
            clickable = false;

            if (listener != null) {
                listener.onPositionChanged(y);
            }
        }
    }

    /**
     * Слушатель событий для View {@link DraggableImageButton}
     */
    public interface DragListener {

        void onPositionChanged(float y);

        void onTopReached();

        void onBottomReached();

        void onDragEnded();

    }
}
