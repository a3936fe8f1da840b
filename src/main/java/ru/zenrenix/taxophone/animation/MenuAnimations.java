/*
 * Static animation routines for a menu screen: showing and hiding address views, switching menu
 * layouts, sliding the additional button group in and out, swapping in crew groups, and collapsing
 * or expanding containers. Each routine builds PropertyAnimator objects on height, alpha or bottom
 * margin, starts them together and chains follow-up steps through end listeners. For example,
 * animateShowViews fades a view and then calls hideSequence, and animateHideViews' parent animator
 * triggers showViewsThenRun, which ends in showViewsAndEnd. The OrderManager singleton is shared
 * state: its pre-order, commission and card-payment flags shift target margins, and some paths
 * clear the pre-order flag. Every bottom-margin move goes through animateMarginBottom, which moves
 * the title view and the draggable button over the same range.
 */
package ru.zenrenix.taxophone.animation;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.main_menu.ArrivalAddressViews;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectCrewGroupsView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;

/**
 * Holds no fields; every member is static and either private or package-private, so callers in
 * this package use it as a set of functions rather than an instance.
 */
class MenuAnimations {

    /**
     * Converts 60 dp to pixels with the current display density and truncates toward zero. At
     * density 2.0 it returns 120; at 2.625 it computes 157.5 and returns 157. Callers add it to or
     * subtract it from a target bottom margin when OrderManager reports commission or card
     * payment.
     */
    private static int buttonOffset() {
        float density = TaxophoneApplication.getInstance().getResources().getDisplayMetrics().density;

        return (int) (density * 60);
    }

    private static void resetTranslationYForView(final View view) {
        // The no-argument Handler binds to the current thread's Looper, so the reset runs on a
        // later turn of the message loop. It therefore runs after the margin animator's end
        // callback has returned, not inside it.
        new Handler().post(() -> MenuAnimations.resetTranslationY(view));
    }

    /**
     * Runs as the end step of the height animation in animateAdditionalGroupIn, so the group first
     * reaches full height and only then fades in over its own duration.
     */
    private static void setupAndAnimateShow(final View view, int duration) {
        AnimationHelper.wrapContentHeight(view);
        // Forcing alpha to 0 makes the fade start from invisible, whatever alpha the view was left
        // with.
        view.setAlpha(0);

        PropertyAnimator alphaAnimator = AnimationHelper.createPropertyAnimator(view, AnimationHelper.AnimatedProperty.ALPHA, 0, 1, duration);
        alphaAnimator.animateForward();
    }

    /**
     * End step of the fade in animateAdditionalGroupOut. It shrinks the already transparent view
     * from measuredHeight to 0 and, in parallel, moves the title view and button down by that
     * height. With bottomOffset 300, measuredHeight 120 and density 2 under the commission check,
     * the title margin goes to 300 - 120 - 120 = 60.
     */
    private static void hideAndResetWithButtonAnimation(final View view,
                                                        int measuredHeight,
                                                        int duration,
                                                        final DraggableImageButton buttonForMoving,
                                                        final View mTitleViewForMoving,
                                                        int bottomOffset,
                                                        boolean needToCheckPayment) {

        // INVISIBLE keeps the view's layout space so the height animator still has room to shrink.
        // GONE is applied only when the collapse ends.
        view.setVisibility(View.INVISIBLE);

        final PropertyAnimator heightUpAnimator = AnimationHelper.createPropertyAnimator(view, AnimationHelper.AnimatedProperty.HEIGHT, measuredHeight, 0, duration);
        // Once the height reaches 0, hideAndReset sets the view GONE and calls wrapContentHeight
        // on it, so a later show does not start from the fixed 0 height left by the animator.
        heightUpAnimator.setEndListener(() -> hideAndReset(view));

        // Clearing any leftover drag translation lets the margin animation start from the button's
        // laid-out position.
        if (buttonForMoving != null) {
            buttonForMoving.setTranslationY(0);
        }

        if (mTitleViewForMoving != null) {
            MarginLayoutParams layoutParams = (MarginLayoutParams) mTitleViewForMoving.getLayoutParams();
            // The title drops by exactly the height the group is giving up.
            int newBottomMargin = bottomOffset - measuredHeight;

            // The extra buttonOffset is subtracted only when the caller asks for the payment check
            // and commission is enabled.
            if (needToCheckPayment && OrderManager.getInstance().isCommissionEnabled()) {
                newBottomMargin -= buttonOffset();
            }

            // When the margin already equals the target, no margin animator is created and the
            // title and button are left untouched.
            if (layoutParams.bottomMargin != newBottomMargin) {
                mTitleViewForMoving.setTranslationY(0);
                animateMarginBottom(buttonForMoving, mTitleViewForMoving, layoutParams, newBottomMargin, duration);
            }
        }

        // Started after the margin animation so both run side by side over the same duration.
        heightUpAnimator.animateForward();
    }

    /**
     * Fades myUnderView from 1 to 0 over lagTime, then hands all arguments to hideSequence.
     * hideSequence collapses myUnderView and resizes viewWhichMove, mView and mView's parent over
     * duration. The two timings are independent: lagTime covers only the fade, duration covers the
     * collapse and the margin move.
     */
    static void animateShowViews(final View myUnderView,
                                 final View viewWhichMove,
                                 final View mView,
                                 final View[] viewsForShowAfter,
                                 final View viewWhichMoveAndSetMarginBottom,
                                 final DraggableImageButton buttonForMoving,
                                 final View menuButtonsView,
                                 int targetRestHeight,
                                 final PropertyAnimator.EndListener endListener,
                                 int duration,
                                 int lagTime,
                                 boolean needToSetMarginBottomAndPreOrder,
                                 boolean needToCheckPayment,
                                 int addToMarginBottom) {

        // Forcing full alpha and VISIBLE first ensures the fade starts from a visible state;
        // otherwise a view that was already hidden would fade with no visible effect.
        if (myUnderView.getAlpha() != 1) {
            myUnderView.setAlpha(1);
        }
        if (myUnderView.getVisibility() != View.VISIBLE) {
            myUnderView.setVisibility(View.VISIBLE);
        }

        // The height is read now, before the fade, because hideSequence runs only after lagTime.
        // This value is its collapse start point and the amount subtracted from the bottom margin.
        int measuredHeight = myUnderView.getHeight();

        PropertyAnimator alphaDownAnimator = new PropertyAnimator(myUnderView, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, lagTime);
        alphaDownAnimator.setEndListener(() -> hideSequence(myUnderView,
                viewsForShowAfter,
                measuredHeight,
                duration,
                viewWhichMove,
                targetRestHeight,
                mView,
                endListener,
                needToSetMarginBottomAndPreOrder,
                buttonForMoving,
                viewWhichMoveAndSetMarginBottom,
                addToMarginBottom,
                menuButtonsView,
                needToCheckPayment));

        alphaDownAnimator.animateForward();
    }

    /**
     * Grows myUnderView from 0 to targetRestHeightMy while viewWhichMove, mView and mView's parent
     * move from their current heights to targetRestHeight2. All four use animatedViewsDuration.
     * When the parent animator ends, showViewsThenRun fades myUnderView in over showViewsDuration
     * and then reveals viewsForShowAfter.
     */
    static void animateHideViews(final View myUnderView,
                                 final View viewWhichMove,
                                 final View mView,
                                 final View[] viewsForShowAfter,
                                 int targetRestHeightMy,
                                 int targetRestHeight2,
                                 final View viewWhichMoveAndSetMarginBottom,
                                 final DraggableImageButton buttonForMoving,
                                 final PropertyAnimator.EndListener endListener,
                                 int animatedViewsDuration,
                                 int showViewsDuration,
                                 boolean needToSetMarginBottomAndPreOrder,
                                 int addToMarginBottom) {

        // INVISIBLE lets the view occupy the space it is growing into without being drawn until
        // the fade-in that follows.
        myUnderView.setVisibility(View.INVISIBLE);

        PropertyAnimator myUnderViewAnimator = new PropertyAnimator(myUnderView, AnimationHelper.AnimatedProperty.HEIGHT, 0, targetRestHeightMy, animatedViewsDuration);
        PropertyAnimator mViewAnimator = new PropertyAnimator(viewWhichMove, AnimationHelper.AnimatedProperty.HEIGHT, viewWhichMove.getHeight(), targetRestHeight2, animatedViewsDuration);
        PropertyAnimator bottomContainerAnimator = new PropertyAnimator(mView, AnimationHelper.AnimatedProperty.HEIGHT, mView.getHeight(), targetRestHeight2, animatedViewsDuration);

        View parent = (View) mView.getParent();
        // The parent animator starts from mView's height rather than the parent's own, so the
        // parent and mView follow the same height curve.
        PropertyAnimator parentAnimator = new PropertyAnimator(parent, AnimationHelper.AnimatedProperty.HEIGHT, mView.getHeight(), targetRestHeight2, animatedViewsDuration);
        // Only the parent animator carries an end listener. Because all four animators share one
        // duration, this single callback is what moves the sequence on.
        parentAnimator.setEndListener(() -> showViewsThenRun(parent, myUnderView, showViewsDuration, viewsForShowAfter, endListener));

        if (needToSetMarginBottomAndPreOrder) {
            if (buttonForMoving != null) {
                buttonForMoving.setTranslationY(0);
            }

            if (viewWhichMoveAndSetMarginBottom != null) {
                MarginLayoutParams layoutParams = (MarginLayoutParams) viewWhichMoveAndSetMarginBottom.getLayoutParams();
                // The title ends up above the grown view, e.g. addToMarginBottom 40 and
                // targetRestHeightMy 200 give a bottom margin of 240.
                int newBottomMargin = addToMarginBottom + targetRestHeightMy;

                // The pre-order flag is cleared whenever this branch runs with a non-null view,
                // even if the margin is already at its target.
                if (OrderManager.getInstance().isPreOrderFlag()) {
                    OrderManager.getInstance().setPreOrder(false);
                }

                // Equal margins mean nothing moves and the button keeps its translation reset from
                // above.
                if(layoutParams.bottomMargin != newBottomMargin) {
                    viewWhichMoveAndSetMarginBottom.setTranslationY(0);
                    animateMarginBottom(buttonForMoving, viewWhichMoveAndSetMarginBottom, layoutParams, newBottomMargin, animatedViewsDuration);
                }
            }
        }

        myUnderViewAnimator.animateForward();
        mViewAnimator.animateForward();
        bottomContainerAnimator.animateForward();
        parentAnimator.animateForward();
    }

    /**
     * Reveals the views that were held back and then signals completion. It tolerates a null or
     * empty array, null entries and a null listener.
     */
    private static void showViewsAndEnd(View[] viewsForShowAfter, PropertyAnimator.EndListener endListener) {
        if (viewsForShowAfter != null && viewsForShowAfter.length > 0) {
            for (View v : viewsForShowAfter) {
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
        if (endListener != null) {
            endListener.end();
        }
    }

    /**
     * Does nothing for a null view.
     */
    private static void resetTranslationY(final View v) {
        if (v != null) {
            v.setTranslationY(0);
        }
    }

    /**
     * hideSequence passes mView's parent as the first argument and mView as the second. It calls
     * wrapContentHeight on both, and only then calls the listener, so the caller's end code runs
     * after the heights have been handed back.
     */
    private static void resetTitleViewsSizes(final View mView, View menuButtonsView, final PropertyAnimator.EndListener endListener) {
        AnimationHelper.wrapContentHeight(mView);
        AnimationHelper.wrapContentHeight(menuButtonsView);
        if (endListener != null) {
            endListener.end();
        }
    }

    /**
     * Computes a new target height for upperContainer and animates it while optional parts are
     * shown or hidden. Those parts are the crew groups view, the additional button group and the
     * menu buttons group. fadingView fades out and goneView is removed at once. Only the upper
     * container animator carries endListener; the others run in parallel over the same duration.
     */
    static void animateMenuSwitch(final View upperContainer,
                                      final View fadingView,
                                      final View bottomContainer,
                                      final MenuTabsAndButtonView buttonsView,
                                      final View bottomView,
                                      final MenuSelectCrewGroupsView crewGroupsView,
                                      final View goneView,
                                      final View wrapView,
                                      final View crewGroupsContainer,
                                      final PropertyAnimator.EndListener endListener,
                                      boolean keepBottomViews,
                                      boolean hideMenuButtons,
                                      boolean hideCrewGroups,
                                      boolean showCrewGroups,
                                      boolean showAdditionalButtons,
                                      boolean showMenuButtons,
                                      boolean skipButtonsHeight,
                                      boolean forceAddButtonsHeight,
                                      int totalHeight,
                                      int duration) {

        // The start value is taken before any of the wrapContentHeight calls below, so later
        // layout changes do not move the animation's start point.
        int upperContainerMeasuredHeight = upperContainer.getMeasuredHeight();
        // Worked example: totalHeight 1600 and bottomView measuring 200 give 1400. Keeping bottom
        // views with a 300 px bottomContainer gives 1100, and a 150 px crew groups original height
        // then gives 950.
        int upperContainerTargetHeight = totalHeight - AnimationHelper.measureHeight(bottomView);

        if (keepBottomViews) {
            upperContainerTargetHeight -= bottomContainer.getHeight();
        }

        // When the bottom views stay and crew groups are not being hidden, the crew groups'
        // original height is also taken from the upper container.
        if (!hideCrewGroups && keepBottomViews) {
            upperContainerTargetHeight -= crewGroupsView.getViewOriginalHeight();
        }

        PropertyAnimator crewHeightAnimator = null;
        PropertyAnimator crewAlphaAnimator = null;

        if (crewGroupsView != null) {
            // A non-null wrapView is animated in place of crewGroupsView itself.
            final View crewView = wrapView != null ? wrapView : crewGroupsView;

            if (hideCrewGroups) {
                // A crew view that is already 0 tall gets no animators, so both crew animator
                // variables stay null and nothing is started for it.
                if (crewView.getHeight() != 0) {
                    AnimationHelper.wrapContentHeight(crewGroupsContainer);
                    // Shrinks from its measured height to 0; the end listener then sets it GONE.
                    crewHeightAnimator = new PropertyAnimator(crewView, AnimationHelper.AnimatedProperty.HEIGHT, AnimationHelper.measureHeight(crewView), 0, duration);
                    crewHeightAnimator.setEndListener(() -> hideView(crewView));
                    // Alpha is forced to 1 so the fade to 0 starts visibly.
                    crewView.setAlpha(1);
                    crewAlphaAnimator = new PropertyAnimator(crewView, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, duration);
                }
            } else if (showCrewGroups) {
                crewView.setVisibility(View.VISIBLE);
                // The grow target is measured from crewGroupsView even when the animated view is
                // wrapView.
                crewHeightAnimator = new PropertyAnimator(crewView, AnimationHelper.AnimatedProperty.HEIGHT, 0, AnimationHelper.measureHeight(crewGroupsView), duration);
                crewHeightAnimator.setEndListener(() -> showView(crewView));
                crewView.setAlpha(0);
                crewAlphaAnimator = new PropertyAnimator(crewView, AnimationHelper.AnimatedProperty.ALPHA, 0, 1, duration);
            }
        }

        PropertyAnimator additionalHeightAnimator = null;
        PropertyAnimator additionalAlphaAnimator = null;

        if (showAdditionalButtons) {
            // The additional group grows from 0 to getButtonsViewHeight while fading in. Its end
            // listener calls wrapContentHeight on it, and the upper container gives up that same
            // height.
            buttonsView.getAdditionalGroup().setVisibility(View.VISIBLE);
            additionalHeightAnimator = new PropertyAnimator(buttonsView.getAdditionalGroup(), AnimationHelper.AnimatedProperty.HEIGHT, 0, buttonsView.getButtonsViewHeight(), duration);
            additionalHeightAnimator.setEndListener(() -> wrapAdditionalGroupHeight(buttonsView));
            buttonsView.getAdditionalGroup().setAlpha(0);
            additionalAlphaAnimator = new PropertyAnimator(buttonsView.getAdditionalGroup(), AnimationHelper.AnimatedProperty.ALPHA, 0, 1, duration);
            upperContainerTargetHeight -= buttonsView.getButtonsViewHeight();
        }

        PropertyAnimator menuButtonHeightAnimator = null;
        PropertyAnimator menuButtonAlphaAnimator = null;

        // Acts only when bottomContainer is a ViewGroup whose first child is a
        // MenuTabsAndButtonView; otherwise no menu button animators are created.
        if (hideMenuButtons) {
            if (bottomContainer instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) bottomContainer;
                if (viewGroup.getChildCount() > 0 && viewGroup.getChildAt(0) instanceof MenuTabsAndButtonView) {
                    MenuTabsAndButtonView menuTabsAndButtonView = (MenuTabsAndButtonView) viewGroup.getChildAt(0);
                    AnimationHelper.wrapContentHeight(bottomContainer);
                    // The group's measured height is both its collapse start and the amount the
                    // upper container can regain.
                    int additionalHeight = AnimationHelper.measureHeight(menuTabsAndButtonView.getAdditionalGroup());
                    menuButtonHeightAnimator = new PropertyAnimator(menuTabsAndButtonView.getAdditionalGroup(), AnimationHelper.AnimatedProperty.HEIGHT, additionalHeight, 0, duration);
                    menuButtonHeightAnimator.setEndListener(() -> hideAdditionalMenuButtonsGroup(menuTabsAndButtonView));
                    menuButtonAlphaAnimator = new PropertyAnimator(menuTabsAndButtonView.getAdditionalGroup(), AnimationHelper.AnimatedProperty.ALPHA, 1, 0, duration);
                    // Java precedence reads this as (keepBottomViews && !skipButtonsHeight) ||
                    // forceAddButtonsHeight. With keep true, skip true and force false nothing is
                    // added; with keep false and force true the height is added.
                    if (keepBottomViews && !skipButtonsHeight || forceAddButtonsHeight) {
                        upperContainerTargetHeight += additionalHeight;
                    }
                }
            }
        } else if (showMenuButtons && bottomContainer instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) bottomContainer;
            if (viewGroup.getChildCount() > 0) {
                View firstChild = viewGroup.getChildAt(0);
                if (firstChild instanceof MenuTabsAndButtonView) {
                    MenuTabsAndButtonView menuTabsAndButtonView = (MenuTabsAndButtonView) firstChild;
                    AnimationHelper.wrapContentHeight(bottomContainer);
                    // isShown is false when the group or any ancestor is not visible, so the grow
                    // animator is built only in that case.
                    if (!menuTabsAndButtonView.getAdditionalGroup().isShown()) {
                        menuTabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                        int additionalHeight = AnimationHelper.measureHeight(menuTabsAndButtonView.getAdditionalGroup());
                        // Grows from the group's current height to its freshly measured height.
                        menuButtonHeightAnimator = new PropertyAnimator(menuTabsAndButtonView.getAdditionalGroup(), AnimationHelper.AnimatedProperty.HEIGHT, menuTabsAndButtonView.getAdditionalGroup().getHeight(), additionalHeight, duration);
                        int bottomContainerHeight = bottomContainer.getHeight();
                        // The buttons take space from the upper container only when the bottom container holds little besides them
                        if (additionalHeight != 0 && (double) bottomContainerHeight / additionalHeight < 1.5) {
                            upperContainerTargetHeight -= additionalHeight;
                        }
                    }
                    // The fade always starts from 0, whatever alpha the group had, and is skipped
                    // only when the group is already fully opaque.
                    if (menuTabsAndButtonView.getAdditionalGroup().getAlpha() != 1) {
                        menuButtonAlphaAnimator = new PropertyAnimator(menuTabsAndButtonView.getAdditionalGroup(), AnimationHelper.AnimatedProperty.ALPHA, 0, 1, duration);
                    }
                }
            }
        }

        PropertyAnimator crewFadeAnimator = null;
        // When bottom views are not kept, the crew groups view fades out. Its end listener puts
        // alpha back to 1, so the view is opaque the next time it is shown.
        if (!keepBottomViews && crewGroupsView != null) {
            crewFadeAnimator = new PropertyAnimator(crewGroupsView, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, duration);
            crewFadeAnimator.setEndListener(() -> makeAlphaForWrapView(crewGroupsView));
        }

        PropertyAnimator crewContainerAnimator = null;
        // The crew container grows from 0 to the crew groups' original height only when it
        // currently measures 0 and the crew groups stay with the bottom views.
        if (crewGroupsContainer != null && crewGroupsContainer.getMeasuredHeight() == 0 && crewGroupsView != null && !hideCrewGroups && keepBottomViews) {
            crewContainerAnimator = new PropertyAnimator(crewGroupsContainer, AnimationHelper.AnimatedProperty.HEIGHT, crewGroupsContainer.getMeasuredHeight(), crewGroupsView.getViewOriginalHeight(), duration);
        }

        // goneView is removed immediately rather than animated, so its space disappears at the
        // first frame.
        goneView.setVisibility(View.GONE);

        PropertyAnimator upperContainerAnimator = new PropertyAnimator(upperContainer, AnimationHelper.AnimatedProperty.HEIGHT, upperContainerMeasuredHeight, upperContainerTargetHeight, duration);
        upperContainerAnimator.setEndListener(endListener);

        PropertyAnimator fadingViewAnimator = new PropertyAnimator(fadingView, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, duration);

        // The optional animators are started first and the upper container last. They share one
        // duration, so they run together.
        if (menuButtonHeightAnimator != null) {
            menuButtonHeightAnimator.animateForward();
        }
        if (menuButtonAlphaAnimator != null) {
            menuButtonAlphaAnimator.animateForward();
        }
        if (crewHeightAnimator != null) {
            crewHeightAnimator.animateForward();
        }
        if (crewAlphaAnimator != null) {
            crewAlphaAnimator.animateForward();
        }
        if (additionalHeightAnimator != null) {
            additionalHeightAnimator.animateForward();
        }
        if (additionalAlphaAnimator != null) {
            additionalAlphaAnimator.animateForward();
        }
        if (crewContainerAnimator != null) {
            crewContainerAnimator.animateForward();
        }
        if (crewFadeAnimator != null) {
            crewFadeAnimator.animateForward();
        }
        fadingViewAnimator.animateForward();
        upperContainerAnimator.animateForward();
    }

    private static void hideAdditionalMenuButtonsGroup(MenuTabsAndButtonView buttonsView) {
        buttonsView.getAdditionalGroup().setVisibility(View.GONE);
    }

    private static void hideAndReset(final View v) {
        v.setVisibility(View.GONE);
        AnimationHelper.wrapContentHeight(v);
    }

    /**
     * Moves the title view and the button from the title's current bottomMargin to endValue. The
     * button animator also starts from the title's margin, not its own, so both end aligned. When
     * the title animator ends, a posted translation reset follows; when the button animator ends,
     * resetButton places the button at its top limit.
     */
    private static void animateMarginBottom(final DraggableImageButton buttonForMoving, View view, MarginLayoutParams params, int endValue, int duration) {
        if (buttonForMoving != null) {
            // Translations are cleared before animating so the margin change is not offset by a
            // leftover drag or earlier shift.
            buttonForMoving.setTranslationY(0);
        }

        if (view != null) {
            view.setTranslationY(0);
        }

        PropertyAnimator mTitleViewAnimator =
                AnimationHelper.createPropertyAnimator(view, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, params.bottomMargin, endValue, duration);
        mTitleViewAnimator.setEndListener(() -> resetTranslationYForView(view));

        PropertyAnimator buttonAnimator = null;
        if (buttonForMoving != null) {
            buttonAnimator = AnimationHelper.createPropertyAnimator(buttonForMoving, AnimationHelper.AnimatedProperty.MARGIN_BOTTOM, params.bottomMargin, endValue, duration);
            buttonAnimator.setEndListener(() -> resetButton(buttonForMoving));
        }

        mTitleViewAnimator.animateForward();
        if (buttonAnimator != null) {
            buttonAnimator.animateForward();
        }
    }

    /**
     * Takes the current top limit from ViewAnimations and uses it as both the button's drag bound
     * and its Y position. It then requests layout and makes the button clickable again.
     */
    private static void resetButton(DraggableImageButton buttonForMoving) {
        float orderButtonTopBoundY = ViewAnimations.getButtonTopLimit();
        buttonForMoving.setTopBoundY(orderButtonTopBoundY);
        buttonForMoving.setY(orderButtonTopBoundY);
        buttonForMoving.requestLayout();
        buttonForMoving.setClickable(true);
        buttonForMoving.setTranslationY(0);
    }

    /**
     * Shows the additional button group and raises the title view by the group's height. When the
     * group is not VISIBLE and card payment is allowed, it calls wrapContentHeight on the buttons
     * view and its parent. It then grows the group from 0 over heightDuration and fades it in over
     * duration once the growth ends.
     */
    static void animateAdditionalGroupIn(final MenuTabsAndButtonView buttonsView,
                                      final View mTitleViewForMoving,
                                      final DraggableImageButton buttonForMoving,
                                      int heightDuration,
                                      int duration,
                                      int bottomOffset) {

        final View additionalGroup = buttonsView.getAdditionalGroup();
        boolean isCardPaymentAllowed = OrderManager.getInstance().isCardPaymentAllowed();

        int buttonsViewHeight;
        // getButtonsViewHeight is preferred; a value of 0 falls back to measuring the additional
        // group.
        if (buttonsView.getButtonsViewHeight() != 0) {
            buttonsViewHeight = buttonsView.getButtonsViewHeight();
        } else {
            buttonsViewHeight = AnimationHelper.measureHeight(buttonsView.getAdditionalGroup());
        }

        if (additionalGroup.getVisibility() != View.VISIBLE && isCardPaymentAllowed) {
            // wrapContentHeight is called on the buttons view and its parent before the group
            // becomes VISIBLE, so both can follow the group's growing height.
            AnimationHelper.wrapContentHeight(buttonsView);
            AnimationHelper.wrapContentHeight((View) buttonsView.getParent());
            additionalGroup.setVisibility(View.VISIBLE);

            PropertyAnimator heightAnimator = AnimationHelper.createPropertyAnimator(additionalGroup, AnimationHelper.AnimatedProperty.HEIGHT, 0, buttonsViewHeight, heightDuration);
            heightAnimator.setEndListener(() -> setupAndAnimateShow(additionalGroup, duration));
            heightAnimator.animateForward();
        } else {
            if (additionalGroup.getAlpha() == 1 || !isCardPaymentAllowed || additionalGroup.getVisibility() == View.VISIBLE) {
                return;
            }

            AnimationHelper.createPropertyAnimator(additionalGroup, AnimationHelper.AnimatedProperty.ALPHA, 0, 1, duration).animateForward();
        }

        // The button's translation is cleared even when there is no title view to move.
        if (buttonForMoving != null) {
            buttonForMoving.setTranslationY(0);
        }

        if (mTitleViewForMoving == null) {
            return;
        }

        MarginLayoutParams layoutParams = (MarginLayoutParams) mTitleViewForMoving.getLayoutParams();
        // For example, bottomOffset 200 and buttonsViewHeight 120 give 320. If a pre-order is
        // pending with commission enabled at density 2, it becomes 440.
        int newBottomMargin = bottomOffset + buttonsViewHeight;

        // This equality test runs before the pre-order adjustment, so when the margin already
        // matches, the pre-order flag is not cleared.
        if (layoutParams.bottomMargin == newBottomMargin) {
            return;
        }

        mTitleViewForMoving.setTranslationY(0);

        // The pre-order flag is cleared here whether or not commission is enabled; only the extra
        // offset depends on commission.
        if (OrderManager.getInstance().isPreOrderFlag()) {
            OrderManager.getInstance().setPreOrder(false);
            if (OrderManager.getInstance().isCommissionEnabled()) {
                newBottomMargin += buttonOffset();
            }
        }

        animateMarginBottom(buttonForMoving, mTitleViewForMoving, layoutParams, newBottomMargin, duration);
    }

    /**
     * Hides the additional button group and lowers the title view by the group's height. A visible
     * group fades out over alphaDuration, then collapses over duration through
     * hideAndResetWithButtonAnimation. If the group is not faded and a pre-order is pending, only
     * the title and button margins move.
     */
    static void animateAdditionalGroupOut(final MenuTabsAndButtonView buttonsView,
                                      final View mTitleViewForMoving,
                                      final DraggableImageButton buttonForMoving,
                                      boolean needToCheckPayment,
                                      int duration,
                                      int alphaDuration,
                                      int bottomOffset) {

        AnimationHelper.wrapContentHeight((View) buttonsView.getParent());

        final View additionalGroup = buttonsView.getAdditionalGroup();
        // Read before any animation so the same height drives both the collapse and the margin
        // change.
        int measuredHeight = additionalGroup.getMeasuredHeight();

        // The fade path runs only for a VISIBLE group whose current height is anything other than
        // exactly 25 px.
        if (additionalGroup.getHeight() != 25 && additionalGroup.getVisibility() == View.VISIBLE) {
            // Alpha is forced to 1 so the fade starts visibly.
            if (additionalGroup.getAlpha() != 1) {
                additionalGroup.setAlpha(1);
            }

            PropertyAnimator alphaAnimator = AnimationHelper.createPropertyAnimator(additionalGroup, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, alphaDuration);
            alphaAnimator.setEndListener(() -> hideAndResetWithButtonAnimation(additionalGroup, measuredHeight, duration, buttonForMoving, mTitleViewForMoving, bottomOffset, needToCheckPayment));
            alphaAnimator.animateForward();
        } else if (OrderManager.getInstance().isPreOrderFlag()) {
            if (buttonForMoving != null) {
                buttonForMoving.setTranslationY(0);
            }

            if (mTitleViewForMoving != null) {
                MarginLayoutParams layoutParams = (MarginLayoutParams) mTitleViewForMoving.getLayoutParams();
                // The same target as the fade path; here the commission offset depends only on
                // isCommissionEnabled, not on needToCheckPayment.
                int newBottomMargin = bottomOffset - measuredHeight;

                if (layoutParams.bottomMargin != newBottomMargin) {
                    // With bottomOffset 300, measuredHeight 120 and density 2, commission gives
                    // 300 - 120 - 120 = 60, otherwise 180. This path leaves the pre-order flag
                    // set.
                    int targetBottomMargin = OrderManager.getInstance().isCommissionEnabled() ? newBottomMargin - buttonOffset() : newBottomMargin;
                    mTitleViewForMoving.setTranslationY(0);
                    animateMarginBottom(buttonForMoving, mTitleViewForMoving, layoutParams, targetBottomMargin, duration);
                }
            }
        }
    }

    /**
     * Second half of animateHideViews. It calls wrapContentHeight on the parent and makes
     * myUnderView visible at alpha 0. It refreshes the view if it is an ArrivalAddressViews, then
     * fades it in over showViewsDuration. When the fade ends, showViewsAndEnd reveals the
     * held-back views and calls endListener.
     */
    private static void showViewsThenRun(final View parent,
                                         final View myUnderView,
                                         int showViewsDuration,
                                         final View[] viewsForShowAfter,
                                         final PropertyAnimator.EndListener endListener) {

        // wrapContentHeight is called on the parent because the parent animator has just finished
        // and left a height on it.
        AnimationHelper.wrapContentHeight(parent);
        myUnderView.setVisibility(View.VISIBLE);
        myUnderView.setAlpha(0);

        if (myUnderView instanceof ArrivalAddressViews) {
            ((ArrivalAddressViews) myUnderView).refreshViews();
        }

        PropertyAnimator alphaAnimator = new PropertyAnimator(myUnderView, AnimationHelper.AnimatedProperty.ALPHA, 0, 1, showViewsDuration);
        alphaAnimator.animateForward();

        alphaAnimator.setEndListener(() -> showViewsAndEnd(viewsForShowAfter, endListener));
    }

    /**
     * Hides myUnderView and every held-back view, collapses myUnderView from measuredHeight to 0,
     * and resizes viewWhichMove, mView and mView's parent to targetRestHeight over duration. When
     * mView's animator ends, resetTitleViewsSizes calls wrapContentHeight on the parent and on
     * mView, then calls endListener.
     */
    static void hideSequence(final View myUnderView,
                                     final View[] viewsForShowAfter,
                                     int measuredHeight,
                                     int duration,
                                     final View viewWhichMove,
                                     int targetRestHeight,
                                     final View mView,
                                     final PropertyAnimator.EndListener endListener,
                                     boolean needToSetMarginBottomAndPreOrder,
                                     final DraggableImageButton buttonForMoving,
                                     final View viewWhichMoveAndSetMarginBottom,
                                     int addToMarginBottom,
                                     final View menuButtonsView,
                                     boolean needToCheckPayment) {
        myUnderView.setVisibility(View.INVISIBLE);

        // INVISIBLE rather than GONE keeps the held-back views' space during the resize.
        if (viewsForShowAfter != null && viewsForShowAfter.length > 0) {
            for (View v : viewsForShowAfter) {
                if (v != null) {
                    v.setVisibility(View.INVISIBLE);
                }
            }
        }

        PropertyAnimator myUnderViewAnimator = new PropertyAnimator(myUnderView, AnimationHelper.AnimatedProperty.HEIGHT, measuredHeight, 0, duration);
        PropertyAnimator viewWhichMoveAnimator = new PropertyAnimator(viewWhichMove, AnimationHelper.AnimatedProperty.HEIGHT, viewWhichMove.getHeight(), targetRestHeight, duration);

        View parent = (View) mView.getParent();

        // Like animateHideViews, the parent animator starts from mView's height so both move
        // together.
        PropertyAnimator viewWhichMoveParentAnimator = new PropertyAnimator(parent, AnimationHelper.AnimatedProperty.HEIGHT, mView.getHeight(), targetRestHeight, duration);
        PropertyAnimator mViewAnimator = new PropertyAnimator(mView, AnimationHelper.AnimatedProperty.HEIGHT, mView.getHeight(), targetRestHeight, duration);
        mViewAnimator.setEndListener(() -> resetTitleViewsSizes(parent, mView, endListener));

        if (needToSetMarginBottomAndPreOrder) {
            if (buttonForMoving != null) {
                buttonForMoving.setTranslationY(0);
            }

            if (viewWhichMoveAndSetMarginBottom != null) {
                MarginLayoutParams layoutParams = (MarginLayoutParams) viewWhichMoveAndSetMarginBottom.getLayoutParams();
                // For example, addToMarginBottom 400 and measuredHeight 150 give 250. With the
                // payment check active and density 2, the target becomes 130.
                int newBottomMargin = addToMarginBottom - measuredHeight;
                // A menuButtonsView that is not a MenuTabsAndButtonView yields null here, which
                // turns off the offset below.
                MenuTabsAndButtonView buttonsView = menuButtonsView instanceof MenuTabsAndButtonView ? ((MenuTabsAndButtonView) menuButtonsView) : null;

                // The offset is subtracted only when the check is requested, card payment is
                // allowed and the buttons view's additional group is taller than 25 px.
                if (needToCheckPayment && OrderManager.getInstance().isCardPaymentAllowed() && buttonsView != null && buttonsView.getAdditionalGroup().getHeight() > 25) {
                    newBottomMargin -= buttonOffset();
                }

                if (layoutParams.bottomMargin != newBottomMargin) {
                    viewWhichMoveAndSetMarginBottom.setTranslationY(0);
                    animateMarginBottom(buttonForMoving, viewWhichMoveAndSetMarginBottom, layoutParams, newBottomMargin, duration);
                }
            }
        }

        myUnderViewAnimator.animateForward();
        viewWhichMoveAnimator.animateForward();
        viewWhichMoveParentAnimator.animateForward();
        mViewAnimator.animateForward();
    }

    /**
     * Makes the view visible before the listener runs, so the caller's end code sees it shown.
     */
    private static void showAndEnd(final View view, final PropertyAnimator.EndListener endListener) {
        view.setVisibility(View.VISIBLE);

        if (endListener != null) {
            endListener.end();
        }
    }

    /**
     * Puts alpha back to 1 after the crew groups fade, so the view is not left transparent.
     */
    private static void makeAlphaForWrapView(final MenuSelectCrewGroupsView crewGroupsView) {
        crewGroupsView.setAlpha(1);
    }

    private static void prepareAdditionalGroup(MenuTabsAndButtonView buttonsView) {
        AnimationHelper.wrapContentHeight(buttonsView.getAdditionalGroup());
    }

    private static void wrapAdditionalGroupHeight(MenuTabsAndButtonView buttonsView) {
        AnimationHelper.wrapContentHeight(buttonsView.getAdditionalGroup());
    }

    /**
     * Sets the view GONE, then calls wrapContentHeight so the animator's final 0 height does not
     * stick.
     */
    private static void hideAndResetView(final View v) {
        v.setVisibility(View.GONE);
        AnimationHelper.wrapContentHeight(v);
    }

    private static void showView(final View v) {
        v.setVisibility(View.VISIBLE);
    }

    private static void hideView(final View v) {
        v.setVisibility(View.GONE);
    }

    /**
     * Sets the upper container's height at once, with no animation, to measuredHeight minus the
     * bottom container's measured height. When the flag is set, v2's current height is also
     * subtracted. For example, 1600 - 300 = 1300, or 1100 when v2 is 200 px tall.
     */
    static void setHeightForContent(View mUpperContainerView,
                                    View mBottomContainer,
                                    View v2,
                                    final int measuredHeight,
                                    boolean checkMyUnderViewTranslation) {

        int mUpperContainerMeasuredHeight = measuredHeight - AnimationHelper.measureHeight(mBottomContainer);

        if (checkMyUnderViewTranslation) {
            mUpperContainerMeasuredHeight = mUpperContainerMeasuredHeight - v2.getHeight();
        }

        ViewGroup.LayoutParams upperContainerViewLayoutParams = mUpperContainerView.getLayoutParams();
        upperContainerViewLayoutParams.height = mUpperContainerMeasuredHeight;
        mUpperContainerView.setLayoutParams(upperContainerViewLayoutParams);
        mUpperContainerView.requestLayout();

    }

    /**
     * Collapses the container to 0 while the content fades out, starting from the content's
     * measured height rather than the container's current height. endListener is tied to the
     * height animator.
     */
    static void collapseToMeasuredHeight(final View container,
                                         final View contentView,
                                        final PropertyAnimator.EndListener endListener,
                                        int duration) {

        int measuredHeight = AnimationHelper.measureHeight(contentView);

        PropertyAnimator containerHeightAnimator = new PropertyAnimator(container, AnimationHelper.AnimatedProperty.HEIGHT, measuredHeight, 0, duration);
        PropertyAnimator alphaAnimator = new PropertyAnimator(contentView, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, duration);
        containerHeightAnimator.setEndListener(endListener);

        alphaAnimator.animateForward();
        containerHeightAnimator.animateForward();
    }

    /**
     * Same as collapseToMeasuredHeight, except the collapse starts from the container's current
     * height.
     */
    static void collapseFromCurrentHeight(final View container,
                                         final View contentView,
                                         final PropertyAnimator.EndListener endListener,
                                         int duration) {

        int measuredHeight = container.getHeight();

        PropertyAnimator containerHeightAnimator = new PropertyAnimator(container, AnimationHelper.AnimatedProperty.HEIGHT, measuredHeight, 0, duration);
        containerHeightAnimator.setEndListener(endListener);

        PropertyAnimator alphaAnimator = new PropertyAnimator(contentView, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, duration);


        containerHeightAnimator.animateForward();
        alphaAnimator.animateForward();
    }

    /**
     * Grows the container from 0 to the content's measured height, with no alpha change;
     * endListener runs when the growth ends.
     */
    static void expandToMeasuredHeight(final View container,
                                         final View contentView,
                                         final PropertyAnimator.EndListener endListener,
                                         int duration) {

        int measuredHeight = AnimationHelper.measureHeight(contentView);

        PropertyAnimator containerHeightAnimator = new PropertyAnimator(container, AnimationHelper.AnimatedProperty.HEIGHT, 0, measuredHeight, duration);
        containerHeightAnimator.setEndListener(endListener);
        containerHeightAnimator.animateForward();
    }

    static void fadeInAndGrow(final View container,
                              final View contentView,
                              final PropertyAnimator.EndListener endListener,
                              int duration) {

        // Uses the content's height from its last measure pass rather than measuring again as
        // expandToMeasuredHeight does.
        int measuredHeight = contentView.getMeasuredHeight();
        contentView.setAlpha(0);

        // The alpha animator runs on the container, while the content's own alpha is set to 0
        // above.
        PropertyAnimator alphaAnimator = new PropertyAnimator(container, AnimationHelper.AnimatedProperty.ALPHA, 0, 1, duration);
        PropertyAnimator heightAnimator = new PropertyAnimator(container, AnimationHelper.AnimatedProperty.HEIGHT, 0, measuredHeight, duration);
        heightAnimator.setEndListener(endListener);

        alphaAnimator.animateForward();
        heightAnimator.animateForward();
    }

    /**
     * Animates viewForSetupSize from its measured height minus v3's measured height to
     * myTitleView's measured height. Meanwhile it fades mView out, fades crew groups in and may
     * grow or collapse related groups. pixelsDensity is passed as the duration of every animator.
     * When the main height animator ends, showAndEnd makes viewForSetVis visible and calls
     * endListener.
     */
    static void animateCrewGroupsSwap(final View viewForSetupSize,
                                      final View myTitleView,
                                      final View mView,
                                      final MenuSelectCrewGroupsView crewGroupsView,
                                      final View viewForSetVis,
                                      final View v3,
                                      final View v2,
                                      final PropertyAnimator.EndListener endListener,
                                      final PropertyAnimator.StartListener startListener,
                                      boolean isGneHour,
                                      boolean needResetGVisibility,
                                      int pixelsDensity) {

        // Refreshing first means myTitleView is measured below with up-to-date content.
        if (myTitleView instanceof MenuSelectAddressesView) {
            ((MenuSelectAddressesView) myTitleView).refreshViews();
        }

        // For example, 900 measured minus 200 for v3 gives a start height of 700.
        int addressViewMeasuredHeight = viewForSetupSize.getMeasuredHeight() - AnimationHelper.measureHeight(v3);

        int myTitleViewMeasuredHeight = AnimationHelper.measureHeight(myTitleView);

        PropertyAnimator v3Animator = null;
        PropertyAnimator alphaAnimator = null;
        PropertyAnimator crewHeightAnimator = null;

        if (crewGroupsView != null) {
            crewGroupsView.setVisibility(View.VISIBLE);

            // With needResetGVisibility, crew groups grow from 0 to their original height unless
            // their measured height already equals it.
            if (needResetGVisibility) {
                if (crewGroupsView.getMeasuredHeight() != crewGroupsView.getViewOriginalHeight()) {
                    crewHeightAnimator = new PropertyAnimator(crewGroupsView, AnimationHelper.AnimatedProperty.HEIGHT, 0, crewGroupsView.getViewOriginalHeight(), pixelsDensity);
                }
            } else if (v2 != null && v2.getHeight() != ViewGroup.LayoutParams.WRAP_CONTENT) {
                AnimationHelper.wrapContentHeight(v2);
                if (v2 instanceof ViewGroup) {
                    ViewGroup vGroup = (ViewGroup) v2;

                    if (vGroup.getChildCount() > 0) {
                        View childView = vGroup.getChildAt(0);
                        if (childView != null) {
                            // Only a first child with non-zero measured height gets a collapse
                            // animator; its end listener sets the child GONE and calls
                            // wrapContentHeight on it.
                            int measuredHeight = AnimationHelper.measureHeight(childView);
                            if (measuredHeight != 0) {
                                v3Animator = new PropertyAnimator(childView, AnimationHelper.AnimatedProperty.HEIGHT, measuredHeight, 0, pixelsDensity);
                                v3Animator.setEndListener(() -> hideAndResetView(childView));
                            }
                        }
                    }
                }
            }

            // Crew groups always fade in from 0 when present, whichever height branch ran.
            crewGroupsView.setAlpha(0);
            alphaAnimator = new PropertyAnimator(crewGroupsView, AnimationHelper.AnimatedProperty.ALPHA, 0, 1, pixelsDensity);
        }
        MenuTabsAndButtonView menuTabsAndButtonView = null;

        PropertyAnimator menuButtonHeightAnimator = null;

        // With isGneHour, the additional group in v3's first child, when that child is a
        // MenuTabsAndButtonView, grows from 0 to getButtonsViewHeight. Its end listener calls
        // wrapContentHeight on the group.
        if (isGneHour && v3 instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v3;
            if (viewGroup.getChildCount() > 0) {
                View firstChild = viewGroup.getChildAt(0);
                if (firstChild instanceof MenuTabsAndButtonView) {
                    menuTabsAndButtonView = (MenuTabsAndButtonView) firstChild;
                    menuTabsAndButtonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                    menuButtonHeightAnimator = new PropertyAnimator(menuTabsAndButtonView.getAdditionalGroup(), AnimationHelper.AnimatedProperty.HEIGHT, 0, menuTabsAndButtonView.getButtonsViewHeight(), pixelsDensity);
                    MenuTabsAndButtonView finalMenuTabsAndButtonView1 = menuTabsAndButtonView;
                    menuButtonHeightAnimator.setEndListener(() -> prepareAdditionalGroup(finalMenuTabsAndButtonView1));
                }
            }
        }

        PropertyAnimator mTitleViewAnimator = new PropertyAnimator(viewForSetupSize, AnimationHelper.AnimatedProperty.HEIGHT, addressViewMeasuredHeight, myTitleViewMeasuredHeight, pixelsDensity);
        mTitleViewAnimator.setEndListener(() -> showAndEnd(viewForSetVis, endListener));

        PropertyAnimator groupAlphaAnimator = new PropertyAnimator(mView, AnimationHelper.AnimatedProperty.ALPHA, 1, 0, pixelsDensity);

        // The start listener runs before any animator starts.
        if (startListener != null) {
            startListener.start();
        }

        if (menuButtonHeightAnimator != null) {
            menuButtonHeightAnimator.animateForward();
        }

        if (crewHeightAnimator != null) {
            crewHeightAnimator.animateForward();
        }

        if (alphaAnimator != null) {
            alphaAnimator.animateForward();
        }

        if (v3Animator != null) {
            v3Animator.animateForward();
        }

        groupAlphaAnimator.animateForward();

        // The main height animator starts last; it is the only one whose end listener reaches
        // endListener.
        mTitleViewAnimator.animateForward();
    }
}
