package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import ru.zenrenix.taxophone.animation.AnimationHelper;

/**
 * Класс для использования в View с возможностью заменять View в родительских ViewGroup
 */
public abstract class CustomViewsControllerView extends KeyboardControlView {
    private boolean shouldUseAnimationsToReplaceViews;

    public CustomViewsControllerView(Context context) {
        super(context);
    }

    public CustomViewsControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewsControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Обновление UI текущего View
     */
    protected abstract void refreshViews();

    /**
     * Вызывает refreshViews(), когда View привязан к окну
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isAttached()) {
            refreshViews();
        }
    }

    /**
     * Очистка контейнера, найденного в this (удаление всех детей)
     *
     * @param vgId идентификатор контейнера в иерархии this
     */
    protected void clearContainer(int vgId) {
        if (getContext() != null) {
            ViewGroup vg = this.findViewById(vgId);
            if (vg != null) {
                vg.removeAllViews();
            }
        }
    }

    /**
     * Заменяет существующий View (дочерний элемент vg) на поданный, или добавляет
     * поданный View в vg, если он пуст.
     */
    protected void replaceContainerView(int vgId, View view) {
        if (getContext() != null) {
            ViewGroup containerVg = this.findViewById(vgId);
            if (containerVg != null) {
                if (shouldUseAnimationsToReplaceViews) {
                    animateViewReplacement(containerVg, view);
                } else {
                    containerVg.removeAllViews();
                    containerVg.addView(view);
                }
            }
        }
    }

    /**
     * Проверка наличия View среди детей контейнера с идентификатором {@code vgId}
     */
    protected boolean containsView(int vgId, View view) {
        if (getContext() != null) {
            ViewGroup vg = this.findViewById(vgId);
            return vg.indexOfChild(view) != -1;
        }
        return false;
    }

    /**
     * Замена View в vg с анимацией
     */
    private void animateViewReplacement(ViewGroup vg, View newView) {
        vg.removeAllViews();
        newView.setAlpha(0f);
        vg.addView(newView);
        AnimationHelper.createPropertyAnimator(newView,
                AnimationHelper.AnimatedProperty.ALPHA,
                0, 1, 250).animateForward();
    }

    protected boolean getShouldUseAnimationsToReplaceViews() {
        return shouldUseAnimationsToReplaceViews;
    }

    protected boolean isAttached() {
        return ViewCompat.isAttachedToWindow(this);
    }

    protected void setShouldUseAnimationsToReplaceViews(boolean shouldUseAnimationsToReplaceViews) {
        this.shouldUseAnimationsToReplaceViews = shouldUseAnimationsToReplaceViews;
    }
}
