/*
 * Static helpers that move the switch container, switch view, menu and settings buttons and
 * pin-related views between two screen states, and compute the bottom margins they settle at.
 * Phases are chained through PropertyAnimator end listeners: one phase starts the next, and the
 * last calls the caller's PinView.AnimationEndListener, which may be null. The switch margin
 * depends on order, payment, transport and cached-selection state read from app singletons, so it
 * is recomputed on each call. slideButtonsUp and slideButtonsDown, like runFadeSequence and
 * runFadeSequenceWithMargin, are mirrored pairs that use the same offsets in opposite directions.
 */
package ru.zenrenix.taxophone.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.util.Dimens;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.PreScreenButtonsView;
import ru.zenrenix.taxophone.view.view.main_menu.MainActivityMenuView;

public class ViewAnimations
{
    /**
     * Both offsets are computed once, when the class loads, so they keep the screen and panel
     * sizes of that moment. Example: a 1920 px screen gives -1920, and a 300 px bottom panel gives
     * -150.
     */
    private static final int hiddenTopOffset = -Dimens.getScreenHeight();
    private static final int hiddenHalfOffset = -(Dimens.getBottomPanelHeight() / 2);

    /**
     * Subtracts the switch margin, navigation bar and one medium icon from the screen height.
     * Example: 1920 - 400 - 126 - 72 = 1322 px.
     */
    public static int getButtonTopLimit()
    {
        Resources resources = TaxophoneApplication.getInstance().getResources();
        return Dimens.getScreenHeight() - getSwitchBottomMargin()
                - Dimens.getNavigationBarHeight() - (int) resources.getDimension(R.dimen.medium_icon_size);
    }

    /**
     * Only views inside a FrameLayout are changed; any other parent type leaves the view
     * untouched.
     */
    public static void resetBottomMargin(View target)
    {
        if(target.getLayoutParams() instanceof FrameLayout.LayoutParams)
        {
            FrameLayout.LayoutParams layoutParams
                    = (FrameLayout.LayoutParams) target.getLayoutParams();
            layoutParams.bottomMargin = 0;
            target.setLayoutParams(layoutParams);
            target.requestLayout();
            target.invalidate();
        }
    }

    /**
     * Both views animate the same width range for 200 ms, and only the end of clipAnimated's
     * animation calls the listener.
     */
    private static void animateWidths(View target, int from, int to, View clipAnimated, PinView.AnimationEndListener listener) {
        PropertyAnimator animator1 = AnimationHelper.createPropertyAnimator(target, AnimationHelper.AnimatedProperty.WIDTH, from, to, 200);
        PropertyAnimator animator2 = AnimationHelper.createPropertyAnimator(clipAnimated, AnimationHelper.AnimatedProperty.WIDTH, from, to, 200);
        animator2.setEndListener(() -> invokeShowEndListener(listener));

        animator1.animateForward();
        animator2.animateForward();
    }

    /**
     * Runs two phases: both fades run in parallel for 200 ms, then fadeView2's end starts the 200
     * ms width change of target and widthView. The listener is called about 400 ms after the
     * start.
     */
    static void fadeInThenExpand(View target, View fadeView1, View fadeView2, View widthView,
                                 int from, int to, PinView.AnimationEndListener listener)
    {
        PropertyAnimator animator1 = AnimationHelper.createPropertyAnimator(fadeView1, AnimationHelper.AnimatedProperty.ALPHA, 0, 1, 200);
        PropertyAnimator animator2 = AnimationHelper.createPropertyAnimator(fadeView2, AnimationHelper.AnimatedProperty.ALPHA, 0, 1, 200);

        animator1.animateForward();
        animator2.setEndListener(() -> animateWidths(target, from, to, widthView, listener));
        animator2.animateForward();
    }

    /**
     * The four fades start first. When anim1 ends, target and widthView change width together, and
     * the end of widthView's resize calls the listener, about 400 ms after the start.
     */
    static void fadeOutAndResize(View target, View fadeView1, View fadeView2, View fadeView3,
                                 View fadeView4, View widthView, int from, int to, PinView.AnimationEndListener listener)
    {
        PropertyAnimator anim1 = AnimationHelper.createPropertyAnimator(fadeView1, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, 200);
        PropertyAnimator anim2 = AnimationHelper.createPropertyAnimator(fadeView2, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, 200);
        PropertyAnimator anim3 = AnimationHelper.createPropertyAnimator(fadeView3, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, 200);
        PropertyAnimator anim4 = AnimationHelper.createPropertyAnimator(fadeView4, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, 200);
        PropertyAnimator resizeAnim1 = AnimationHelper.createPropertyAnimator(target, AnimationHelper.AnimatedProperty.WIDTH, from, to, 200);
        PropertyAnimator resizeAnim2 = AnimationHelper.createPropertyAnimator(widthView, AnimationHelper.AnimatedProperty.WIDTH, from, to, 200);
        resizeAnim2.setEndListener(() -> invokeHideEndListener(listener));
        anim1.setEndListener(() -> runBoth(resizeAnim1, resizeAnim2));

        // fadeView3 and fadeView4 are optional: their fades are skipped when they are not visible
        // or are already fully transparent.
        if (fadeView3.getVisibility() == View.VISIBLE && fadeView3.getAlpha() != 0)
            anim3.animateForward();

        if (fadeView4.getVisibility() == View.VISIBLE && fadeView4.getAlpha() != 0)
            anim4.animateForward();

        anim2.animateForward();
        anim1.animateForward();
    }

    /**
     * Runs three steps. First switchContainer's bottom margin goes from 0 to hiddenHalfOffset in
     * 200 ms. Then the container is made invisible, the switch view visible, and the switch view
     * slides from hiddenTopOffset to 0 while both buttons move from the pre-screen margin to the
     * computed switch margin, all over 400 ms. The listener fires when the switch view's slide
     * ends, about 600 ms after the start.
     */
    static void slideButtonsUp(View switchContainer, final View switchView, View menuButton, View settingsButton, PinView.AnimationEndListener listener)
    {
        PropertyAnimator switchAnim = AnimationHelper.createPropertyAnimator(switchView, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, hiddenTopOffset, 0, 400);
        switchAnim.setEndListener(() -> invokeStartEndListener(listener));

        // The computed margin reflects the current order state, so the buttons' end position
        // changes with it.
        int bottomMarginDp = getSwitchBottomMargin();
        int bottomMarginPx = getSwitchBottomMarginPx();

        PropertyAnimator containerAnim1 = AnimationHelper.createPropertyAnimator(menuButton, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, bottomMarginPx, bottomMarginDp, 400);
        PropertyAnimator containerAnim2 = AnimationHelper.createPropertyAnimator(settingsButton, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, bottomMarginPx, bottomMarginDp, 400);

        PropertyAnimator backAnim = AnimationHelper.createPropertyAnimator(switchContainer, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, 0, hiddenHalfOffset, 200);
        backAnim.setEndListener(() -> hideAndShowAll(switchContainer, switchView, switchAnim, containerAnim1, containerAnim2));
        backAnim.animateForward();
    }

    /**
     * INVISIBLE keeps the hidden view's space in the layout, so swapping the two views does not
     * reflow their siblings before the next animation starts.
     */
    private static void hideAndShowPair(View toHide, View toShow, PropertyAnimator anim)
    {
        toHide.setVisibility(View.INVISIBLE);
        toShow.setVisibility(View.VISIBLE);
        anim.animateForward();
    }

    private static void hideAndShowAll(View toHide, View toShow, PropertyAnimator anim1, PropertyAnimator anim2, PropertyAnimator anim3)
    {
        toHide.setVisibility(View.INVISIBLE);
        toShow.setVisibility(View.VISIBLE);
        anim1.animateForward();
        anim2.animateForward();
        anim3.animateForward();
    }

    /**
     * The view is made visible before the slide starts, so the slide is not run on a hidden view.
     */
    static void fadeInView(View view, SlideAnimator.SlideValues slide)
    {
        if (view.getVisibility() != View.VISIBLE)
            view.setVisibility(View.VISIBLE);

        SlideAnimator animator = new SlideAnimator(view, slide, 200);
        animator.start();
    }

    /**
     * menuButton and settingsButton may be null and are then skipped; the other three views are
     * required. Every animation here is 200 ms and they all start together, with no end listener.
     */
    static void runFadeSequence(View view1, SlideAnimator.SlideValues text1,
                                       View view2, SlideAnimator.SlideValues text2,
                                       View switchView, SlideAnimator.SlideValues switchSlide,
                                       View menuButton, View settingsButton, SlideAnimator.SlideValues menuSlide)
    {
        SlideAnimator switchSlideAnimator = new SlideAnimator(switchView, switchSlide, 200);

        PropertyAnimator backAnimator = null;
        if (menuButton != null)
        {
            // The menu button's alpha is forced back to 1 before its bottom margin slides from 0
            // to hiddenHalfOffset.
            if(menuButton.getAlpha() != 1)
                menuButton.setAlpha(1);

            backAnimator = AnimationHelper.createPropertyAnimator(menuButton, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, 0, hiddenHalfOffset, 200);
        }

        SlideAnimator menuAnimator = new SlideAnimator(view1, text1, 200);
        SlideAnimator menuAnimator2 = settingsButton != null ? new SlideAnimator(settingsButton, menuSlide, 200)
                : null;
        SlideAnimator otherAnimator = new SlideAnimator(view2, text2, 200);

        switchSlideAnimator.start();

        if (backAnimator != null)
            backAnimator.animateForward();

        menuAnimator.start();

        if (menuAnimator2 != null)
            menuAnimator2.start();

        otherAnimator.start();
    }

    /**
     * Fades target in or out over 150 ms and calls listener when done. A null target, or one
     * already in the requested state, returns without calling the listener. The hide check looks
     * only for GONE, so an INVISIBLE view is still faded out and then set to GONE.
     */
    public static void setVisibleAnimated(View target, boolean visible, PropertyAnimator.EndListener listener)
    {
        if (target == null)
            return;

        if (visible && target.getVisibility() == View.VISIBLE)
            return;

        if (!visible && target.getVisibility() == View.GONE)
            return;

        // The view must be VISIBLE during the fade in both directions, or the alpha change would
        // not be seen.
        target.setVisibility(View.VISIBLE);

        target.animate()
                .alpha(visible ? 1f : 0f)
                .setDuration(150)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Alpha is reset to 1 after the final visibility is set, so a view hidden
                        // here keeps full alpha for whoever shows it next.
                        target.setVisibility(visible ? View.VISIBLE : View.GONE);
                        target.setAlpha(1f);

                        if (listener != null)
                            listener.end();
                    }
                });
    }

    private static void runBoth(PropertyAnimator anim1, PropertyAnimator anim2)
    {
        anim1.animateForward();
        anim2.animateForward();
    }

    /**
     * Hides both views at once, with no animation.
     */
    public static void hideButtons(DraggableImageButton menuButton, PreScreenButtonsView preMenu)
    {
        menuButton.setVisibility(View.GONE);
        preMenu.setVisibility(View.GONE);
    }

    /**
     * This and the other three end-listener helpers (hide, start, show) make the same null-checked
     * call; a null listener is skipped.
     */
    private static void invokeEndListener(PinView.AnimationEndListener listener)
    {
        if (listener != null)
            listener.onAnimationEnd();
    }

    /**
     * The Y placement only stands for views whose parent is not a FrameLayout; in a FrameLayout,
     * margins are cleared and Y is set back to 0.
     */
    public static void placeBelowScreen(PreScreenButtonsView preMenu)
    {
        preMenu.setY(Dimens.getScreenHeight() - preMenu.getHeight() - Dimens.getNavigationBarHeight());
        preMenu.setVisibility(View.VISIBLE);

        if(preMenu.getLayoutParams() instanceof FrameLayout.LayoutParams)
        {
            FrameLayout.LayoutParams layoutParams
                    = (FrameLayout.LayoutParams) preMenu.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            preMenu.setLayoutParams(layoutParams);
            preMenu.setY(0);
            preMenu.requestLayout();
            preMenu.invalidate();
        }
    }

    /**
     * The cast fails with ClassCastException unless the menu view sits in a FrameLayout. The
     * margin is the negated switch margin, so 350 px gives -350.
     */
    public static void applyMenuBottomMargin(MainActivityMenuView menuButton)
    {
        FrameLayout.LayoutParams layoutParams
                = (FrameLayout.LayoutParams) menuButton.getLayoutParams();
        layoutParams.bottomMargin = -getSwitchBottomMargin();
        menuButton.setLayoutParams(layoutParams);
        menuButton.requestLayout();
        menuButton.invalidate();
    }

    /**
     * Starts from the transport or the non-transport dimen and subtracts fixed dp blocks converted
     * with the screen density, truncating each one. Example at density 2 with base 600 px, no
     * transport, commission off, cash allowed, cached items present, card allowed and an order
     * active: 600 - 120 - 130 = 350. Nothing clamps the result, so it can go below 0.
     */
    public static int getSwitchBottomMargin()
    {
        boolean isCommissionEnabled = OrderManager.getInstance().isCommissionEnabled();
        boolean isActiveTransport = OrderDataManager.getInstance().isActive();

        Resources resources = TaxophoneApplication.getInstance().getResources();
        float density = TaxophoneApplication.getInstance().getResources().getDisplayMetrics().density;

        int bottomMargin = (int) resources.getDimension(isActiveTransport
                ? R.dimen.pre_main_switch_margin_bottom_sp_transport
                : R.dimen.pre_main_switch_button_margin_bottom);

        // Each hidden block shrinks the margin by its height in dp
        if (!isActiveTransport && !isCommissionEnabled)
            bottomMargin -= (int) (60 * density);

        if (OrderManager.getInstance().isCashPaymentAllowed() && !isActiveTransport)
            bottomMargin -= (int) (65 * density);

        // This block is subtracted whether or not transport is active, unlike the other three.
        if (!SelectionManager.getInstance().hasCachedItems())
            bottomMargin -= (int) (90 * density);

        if (OrderManager.getInstance().isCardPaymentAllowed()
                && !OrderManager.getInstance().isOrderActive()
                && !isActiveTransport)
        {
            bottomMargin -= (int) (60 * density);
        }

        return bottomMargin;
    }

    /**
     * Pixel value of the pre-screen switch margin, the buttons' other resting position in the two
     * slide methods.
     */
    private static int getSwitchBottomMarginPx()
    {
        Resources resources = TaxophoneApplication.getInstance().getResources();
        return (int) resources.getDimension(R.dimen.pre_screen_switch_bottom_margin);
    }

    /**
     * Clears any translation and sets the margin computed for the current order state. The cast
     * requires a ConstraintLayout parent.
     */
    public static void resetSwitchMarginToMenu(View switchContainer)
    {
        switchContainer.setTranslationY(0);

        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) switchContainer.getLayoutParams();

        layoutParams.bottomMargin = getSwitchBottomMargin();
        switchContainer.setLayoutParams(layoutParams);
        switchContainer.requestLayout();
    }

    private static void invokeHideEndListener(PinView.AnimationEndListener listener)
    {
        if (listener != null)
            listener.onAnimationEnd();
    }

    /**
     * Mirror of slideButtonsUp. The switch view slides from 0 to hiddenTopOffset while both
     * buttons move from the computed margin back to the pre-screen margin, all over 400 ms. When
     * the switch view's slide ends, the view is hidden, the container is shown, and the
     * container's margin goes from hiddenHalfOffset to 0 in 200 ms before the listener fires,
     * about 600 ms after the start.
     */
    static void slideButtonsDown(View switchContainer, final View switchView, View menuButton, View settingsButton, PinView.AnimationEndListener listener)
    {
        PropertyAnimator switchAnim = AnimationHelper.createPropertyAnimator(switchContainer, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, hiddenHalfOffset, 0, 200);
        switchAnim.setEndListener(() -> invokeEndListener(listener));

        int bottomMarginDp = getSwitchBottomMargin();
        int bottomMarginPx = getSwitchBottomMarginPx();

        PropertyAnimator containerAnim1 = AnimationHelper.createPropertyAnimator(menuButton, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, bottomMarginDp, bottomMarginPx, 400);
        PropertyAnimator containerAnim2 = AnimationHelper.createPropertyAnimator(settingsButton, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, bottomMarginDp, bottomMarginPx, 400);

        PropertyAnimator backAnim = AnimationHelper.createPropertyAnimator(switchView, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, 0, hiddenTopOffset, 400);
        backAnim.setEndListener(() -> hideAndShowPair(switchView, switchContainer, switchAnim));

        backAnim.animateForward();
        containerAnim1.animateForward();
        containerAnim2.animateForward();
    }

    /**
     * Same as runFadeSequence except that the menu button's margin runs from hiddenHalfOffset back
     * to 0, reversing that method's move.
     */
    static void runFadeSequenceWithMargin(View view1, SlideAnimator.SlideValues text1,
                                          View view2, SlideAnimator.SlideValues text2,
                                          View switchContainer, SlideAnimator.SlideValues switchSlide,
                                          View menuButton, View settingsButton, SlideAnimator.SlideValues menuSlide)
    {
        SlideAnimator switchSlideAnimator = new SlideAnimator(switchContainer, switchSlide, 200);

        PropertyAnimator backAnimator = null;
        if (menuButton != null)
        {
            if(menuButton.getAlpha() != 1)
                menuButton.setAlpha(1);

            backAnimator = AnimationHelper.createPropertyAnimator(menuButton, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, hiddenHalfOffset, 0, 200);
        }

        SlideAnimator menuAnimator = new SlideAnimator(view1, text1, 200);
        SlideAnimator menuAnimator2 = settingsButton != null ? new SlideAnimator(settingsButton, menuSlide, 200)
                : null;
        SlideAnimator otherAnimator = new SlideAnimator(view2, text2, 200);

        switchSlideAnimator.start();

        if (backAnimator != null)
            backAnimator.animateForward();

        menuAnimator.start();

        if (menuAnimator2 != null)
            menuAnimator2.start();

        otherAnimator.start();
    }

    /**
     * Puts the container back at the fixed pre-screen margin, as opposed to the order-dependent
     * margin set by resetSwitchMarginToMenu. It needs a ConstraintLayout parent.
     */
    public static void resetSwitchMargin(View switchContainer)
    {
        switchContainer.setTranslationY(0);

        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) switchContainer.getLayoutParams();

        layoutParams.bottomMargin = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.pre_screen_switch_bottom_margin);

        switchContainer.setLayoutParams(layoutParams);
        switchContainer.requestLayout();
    }

    private static void invokeStartEndListener(PinView.AnimationEndListener listener)
    {
        if (listener != null)
            listener.onAnimationEnd();
    }

    private static void invokeShowEndListener(PinView.AnimationEndListener listener)
    {
        if (listener != null)
            listener.onAnimationEnd();
    }
}
