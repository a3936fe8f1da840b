/*
 * Defers MenuAnimations.hideSequence until an animation finishes. The constructor captures every
 * argument, and end() replays them all in one call when the animator this listener is registered
 * on reports its end.
 */
package ru.zenrenix.taxophone.animation;

import android.view.View;

import ru.zenrenix.taxophone.view.view.DraggableImageButton;

public final class HideSequenceEndListener implements PropertyAnimator.EndListener {

	private final View baseView;
	private final View[] views;
    private final View firstView;
    private final View secondView;
    private final View thirdView;
    private final View fourthView;
    private final PropertyAnimator.EndListener endListener;
    private final DraggableImageButton button;
    private final int firstOffset;
    private final int secondOffset;
    private final int firstDuration;
    private final int thirdDuration;
    private final boolean useFlag;
    private final boolean restoreFlag;

    /**
     * Parameter names differ from field names: scrollPx becomes firstDuration, fadeSpeedMs becomes
     * thirdDuration, triggerDragAndroid16 becomes useFlag and useDp becomes restoreFlag. The
     * constructor's argument order is therefore what reaches hideSequence.
     */
    public HideSequenceEndListener(View baseView, View[] views, int baseScrollPx, int extraOffset, View titleView,
                            int scrollPx, View dateView, PropertyAnimator.EndListener endListener, boolean triggerDragAndroid16,
                            DraggableImageButton button, View paymentMethodView, int fadeSpeedMs, View crewComplexView, boolean useDp) {
        this.baseView = baseView;
        this.views = views;
        this.firstOffset = baseScrollPx;
        this.secondOffset = extraOffset;
        this.firstView = titleView;
        this.firstDuration = scrollPx;
        this.secondView = dateView;
        this.endListener = endListener;
        this.useFlag = triggerDragAndroid16;
        this.button = button;
        this.thirdView = paymentMethodView;
        this.thirdDuration = fadeSpeedMs;
        this.fourthView = crewComplexView;
        this.restoreFlag = useDp;
    }

    @Override
    public final void end() {
        // Every call repeats the same hideSequence with the same captured views; nothing is
        // cleared after the first run.
        MenuAnimations.hideSequence(baseView, views, firstOffset, secondOffset, firstView, firstDuration, secondView, endListener, useFlag, button, thirdView, thirdDuration, fourthView, restoreFlag);
    }
}
