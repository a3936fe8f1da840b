/*
 * Gives the UI one static entry point for its animations. Most methods return early when a
 * required view is null, then hand the views to CrewPanelAnimator, MenuAnimations, ViewAnimations,
 * LayoutAnimations, SpecialTransportAnimator, ColorTransitions or TextFadeHelper, adding fixed
 * durations and flags read from OrderManager, OrderDataManager and DriverSession. The only state
 * kept here is baseOffset: setScreenHeight writes it, and animateMenuTabs and animateFade read it,
 * so those two see 0 until setScreenHeight has run. Same-named overloads are told apart by their
 * argument lists and run opposite directions, such as expand versus collapse or in versus out.
 */
package ru.zenrenix.taxophone.animation;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import java.util.List;

import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.util.Dimens;
import ru.zenrenix.taxophone.view.adapters.AvailableCrewAdapter;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.SelectCrewSwipeStackView;
import ru.zenrenix.taxophone.view.view.cancel.SheetState;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectCrewGroupsView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;

public class AnimationHelper {

    /**
     * Static, so one value is shared by every caller. It is written only by setScreenHeight and
     * holds the int default of 0 until then.
     */
    private static int baseOffset;

    /**
     * Does not read baseOffset: every call asks SpecialTransportAnimator.getFooterHeight(), so
     * setScreenHeight has no effect on what this returns.
     */
    public static int getBaseOffset() {
        return SpecialTransportAnimator.getFooterHeight();
    }

    public enum AnimatedProperty {
        MARGIN_TOP, MARGIN_LEFT, MARGIN_RIGHT, MARGIN_BOTTOM,
        WIDTH, HEIGHT, ALPHA
    }

    /**
     * Reads the default display's metrics through the WindowManager system service. If that lookup
     * returns null, the freshly constructed DisplayMetrics is returned untouched and the width
     * comes back as 0.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (window != null) {
            window.getDefaultDisplay().getMetrics(displayMetrics);
        }
        return displayMetrics.widthPixels;
    }

    /**
     * Each factory call builds a new instance bound to the given views and caches nothing, so
     * callers must keep the returned object to control it.
     */
    public static RippleWaveAnimator createGroupAnimator(ViewGroup bundleIndicator) {
        return new RippleWaveAnimator(bundleIndicator);
    }

    public static SwipeStackController createSwipeStackAnimator(SelectCrewSwipeStackView swipeStackView, ViewGroup bundleIndicator, ViewGroup newAcceptedOrdersButton, ViewGroup bundleInitiationButton) {
        return new SwipeStackController(swipeStackView, bundleIndicator, newAcceptedOrdersButton, bundleInitiationButton);
    }

	/**
	 * Arguments pass through unchanged. TextFadeHelper uses this with ALPHA and the int endpoints
	 * 1 and 0.
	 */
	public static PropertyAnimator createPropertyAnimator(View view, AnimatedProperty property, int from, int to, int duration) {
        return new PropertyAnimator(view, property, from, to, duration);
    }

	/**
	 * Nothing is stored here: the caller passes its own currentState in each time and receives the
	 * state that CrewPanelAnimator.handlePanelTouch computes for this event.
	 */
	public static SheetState dispatchTouch(MotionEvent event, View bottomSheet, View peekView, View offeredContent, View swipeArea, View acceptedContent, SheetState currentState) {
        return CrewPanelAnimator.handlePanelTouch(event, bottomSheet, peekView, offeredContent, swipeArea, acceptedContent, currentState);
    }

    /**
     * Stores the value in baseOffset, which is later passed to MenuAnimations.animateMenuSwitch
     * and setHeightForContent. Call this before those animations or they receive 0.
     */
    public static void setScreenHeight(int value) {
        baseOffset = value;
    }

    /**
     * Sets the view's existing layout params to WRAP_CONTENT in place and re-lays the view out. A
     * null view is ignored, but the view is expected to already have layout params.
     */
    public static void wrapContentHeight(View view) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * Compares floats exactly and starts an animation only when they differ, so repeated calls
     * with the same target start nothing; for example, alpha 1.0 with a target of 1.0 is a no-op.
     */
    public static void setAlphaIfChanged(View view, float newAlpha) {
        if (view == null) return;
        if (view.getAlpha() != newAlpha) {
            ColorTransitions.animateAlpha(view, newAlpha);
        }
    }

    /**
     * Compares the caller-supplied currentValue, not anything read from the view, and animates the
     * background color from currentValue to newValue. When the argument's static type is TextView,
     * Java picks the TextView overload further down, which animates text color instead.
     */
    public static void setValueIfChanged(View view, int currentValue, int newValue) {
        if (view == null) return;
        if (currentValue != newValue) {
            ColorTransitions.animateBackgroundColor(view, currentValue, newValue);
        }
    }

    /**
     * The three-argument form expands through LayoutAnimations.expandPair; the four-argument
     * overload below collapses through collapsePair. Neither overload checks for null views.
     */
    public static void animateTranslation(View header, View area, int durationMs) {
        LayoutAnimations.expandPair(header, area, durationMs);
    }

    public static void animateTranslation(View closedContent, View openContent, int duration, boolean isqDriveClickValue) {
        LayoutAnimations.collapsePair(closedContent, openContent, duration, isqDriveClickValue);
    }

    /**
     * Returns silently if any of the four views is null. The two heights and the listener go to
     * ViewAnimations.fadeInThenExpand unchanged.
     */
    public static void animatePin(View container, View panel, View cursor, View svgCircle, int initialHeight, int finalHeight, PinView.AnimationEndListener listener) {
        if (container == null || panel == null || cursor == null || svgCircle == null) return;
        ViewAnimations.fadeInThenExpand(container, panel, cursor, svgCircle, initialHeight, finalHeight, listener);
    }

    /**
     * Builds four SlideValues sets. acceptButtons gets its own slide offset negated in the second
     * component, while floatingControls and map get theirs with positive sign. cursor and button
     * share one set that carries only Dimens.getSpacing() in the fourth component. Neither cursor
     * nor button is null-checked.
     */
    public static void animateSlideIn(View acceptButtons, View floatingControls, View map, View cursor, View button) {
        if (acceptButtons == null || floatingControls == null || map == null) return;
        ViewAnimations.runFadeSequence(
                acceptButtons, new SlideAnimator.SlideValues(0f, -SlideAnimator.getSlideOffset(acceptButtons), 0f, 0f),
                floatingControls, new SlideAnimator.SlideValues(0f, SlideAnimator.getSlideOffset(floatingControls), 0f, 0f),
                map, new SlideAnimator.SlideValues(0f, SlideAnimator.getSlideOffset(map), 0f, 0f),
                cursor, button, new SlideAnimator.SlideValues(0f, 0f, 0f, Dimens.getSpacing()));
    }

    /**
     * Returns before animating if any of the five views is null; the target height and close
     * listener go unchanged to CrewPanelAnimator.collapseListAnimated.
     */
    public static void animateAcceleration(View footerText, View addrPanel, View wrapper, View bundleView, View addrSheet, int targetHeight, OrderAccelerationListView.OnCloseListener closeListener) {
        if (footerText == null || addrPanel == null || wrapper == null || bundleView == null || addrSheet == null) return;
        CrewPanelAnimator.collapseListAnimated(footerText, addrPanel, wrapper, bundleView, addrSheet, targetHeight, closeListener);
    }

    public static void animateViews(View form, View compass, View empty1, View empty2, View empty3, View crewGroup) {
        if (form == null || compass == null || empty1 == null || empty2 == null || empty3 == null || crewGroup == null) return;
        CrewPanelAnimator.animateHeightAndHide(form, compass, empty1, empty2, empty3, crewGroup);
    }

    /**
     * Requires six non-null views: the four that animatePin checks, plus header and bottomSheet,
     * which are also passed to fadeOutAndResize.
     */
    public static void animatePinViews(View header, View bottomSheet, View container, View panel, View cursor, View svgCircle, int initialHeight, int finalHeight, PinView.AnimationEndListener listener) {
        if (header == null || bottomSheet == null || container == null || panel == null || cursor == null || svgCircle == null) return;
        ViewAnimations.fadeOutAndResize(header, bottomSheet, container, panel, cursor, svgCircle, initialHeight, finalHeight, listener);
    }

    /**
     * Has no null checks. The arguments reach expandPanel in a different order, with orderHeader
     * passed after addressField, so a change to either signature must keep the two lists in step.
     */
    public static void animateGroup(View card, View availableCrewView, View pendingRecyclerView, View orderHeader, View marker1, View marker2, View addressField, View panel, SheetState initialState, boolean isClosing) {
        CrewPanelAnimator.expandPanel(card, availableCrewView, pendingRecyclerView, marker1, marker2, addressField, orderHeader, panel, initialState, isClosing);
    }

    /**
     * Has no null checks. The arguments reach collapsePanel in the same order they are received
     * here.
     */
    public static void animateGroupWithExtra(View header, View footer, View container, View wrapper, View list, View shadow, View panel, SheetState initialState, boolean startExpanded, View availableCrewView) {
        CrewPanelAnimator.collapsePanel(header, footer, container, wrapper, list, shadow, panel, initialState, startExpanded, availableCrewView);
    }

    /**
     * Has no null checks; showSearchButton goes to restoreFooter unchanged.
     */
    public static void animateWithFlag(View tabSwitcher, View pendingOrdersButton, View crewGroup, View startSearchButton, View orderInitiationButton, boolean showSearchButton, View orderSection) {
        CrewPanelAnimator.restoreFooter(tabSwitcher, pendingOrdersButton, crewGroup, startSearchButton, orderInitiationButton, showSearchButton, orderSection);
    }

    /**
     * Checks only groupsView and crewGroup; crewSlots and peekView reach slideButtonsUp exactly as
     * given.
     */
    public static void animateTransitionPin(View groupsView, View crewGroup, View crewSlots, View peekView, PinView.AnimationEndListener listener) {
        if (groupsView == null) return;
        if (crewGroup == null) return;
        // Forces full opacity before the slide, so a view left partly faded by an earlier
        // animation starts visible. The comparison skips the setAlpha call when alpha is already
        // 1.
        if (groupsView.getAlpha() != 1) {
            groupsView.setAlpha(1);
        }
        if (crewGroup.getAlpha() != 1) {
            crewGroup.setAlpha(1);
        }
        ViewAnimations.slideButtonsUp(groupsView, crewGroup, crewSlots, peekView, listener);
    }

    /**
     * Checks the seven views one by one but not the listeners or flags. The swap always runs with
     * the fixed final argument 250.
     */
    public static void animateCrewGroups(View headerLayout, View crewListSection, View mapSection,
                                         MenuSelectCrewGroupsView tabSwitcher, View addressPanel, View orderButton, View expandedSection,
                                         PropertyAnimator.EndListener onSwitch, PropertyAnimator.StartListener onStart, boolean animateTopSection, boolean animateMapSection) {
        if (headerLayout == null) return;
        if (crewListSection == null) return;
        if (mapSection == null) return;
        if (tabSwitcher == null) return;
        if (addressPanel == null) return;
        if (orderButton == null) return;
        if (expandedSection == null) return;
        MenuAnimations.animateCrewGroupsSwap(headerLayout, crewListSection, mapSection, tabSwitcher, addressPanel, orderButton, expandedSection, onSwitch, onStart, animateTopSection, animateMapSection, 250);
    }

    public static void animateMenuTabs(View view, View switcherButtonsView, View tabsMainContainer, MenuTabsAndButtonView authView, View executePreOrderView, MenuSelectCrewGroupsView menuSelectCrewGroupsView, View menuAdditionalButtons, View mainLayout1, View mainLayout2, PropertyAnimator.EndListener endListener, boolean registeredView, boolean loginView, boolean loadingView, boolean supportPhoneAvailable, boolean broadcastingView, boolean mapView, boolean doneButtonView, boolean scaleAnimationStarted) {
        // mainLayout1 is the one view left out of this check, so it can reach animateMenuSwitch as
        // null.
        if (view == null || switcherButtonsView == null || tabsMainContainer == null || authView == null || executePreOrderView == null || menuSelectCrewGroupsView == null || menuAdditionalButtons == null || mainLayout2 == null) return;
        // The last argument is 250 when registeredView is true and 312 otherwise. baseOffset is
        // passed as setScreenHeight left it, or 0 if setScreenHeight was never called.
        MenuAnimations.animateMenuSwitch(view, switcherButtonsView, tabsMainContainer, authView, executePreOrderView, menuSelectCrewGroupsView, menuAdditionalButtons, mainLayout1, mainLayout2, endListener, registeredView, loginView, loadingView, supportPhoneAvailable, broadcastingView, mapView, doneButtonView, scaleAnimationStarted, baseOffset, registeredView ? 250 : 312);
    }

    /**
     * Passes baseOffset together with the flag to setHeightForContent; before any setScreenHeight
     * call, the offset is 0.
     */
    public static void animateFade(View tabsNavigationView, View switcherButtonsView, View viewForGroupState, boolean value) {
        if (tabsNavigationView == null) return;
        if (switcherButtonsView == null) return;
        if (viewForGroupState == null) return;
        MenuAnimations.setHeightForContent(tabsNavigationView, switcherButtonsView, viewForGroupState, baseOffset, value);
    }

    /**
     * swipeArea and button are not checked. The acceleration flag is recomputed from OrderManager
     * and OrderDataManager at call time, so it reflects the state when the animation starts. The
     * fixed 200 and 100 fill the two timing arguments.
     */
    public static void animateOrderPanel(View pendingRecyclerView, View mapSection, View mainLayout2, View[] setLowerTextPreorderPanels, View swipeArea, DraggableImageButton button, int initialHeight, int finalHeight, int initialHeight2, PropertyAnimator.EndListener endListener) {
        if (pendingRecyclerView == null) return;
        if (mapSection == null) return;
        if (mainLayout2 == null) return;
        if (setLowerTextPreorderPanels == null) return;
        MenuAnimations.animateHideViews(pendingRecyclerView, mapSection, mainLayout2, setLowerTextPreorderPanels, initialHeight, finalHeight, swipeArea, button, endListener, 200, 100, isOrderAccelerated(), initialHeight2);
    }

    /**
     * Passes isOrderAccelerated() and also, separately, whether OrderDataManager reports an active
     * order. The int parameters orderRideBtn and roundFade go through unchanged.
     */
    public static void animateOrderPanelAlt(View currentOrderView, View orderSlideLayout, View driverSlotView, View[] orderSlideShadows, View waitingCard, DraggableImageButton orderGradient, View bannerTitle, int orderRideBtn, int roundFade, PropertyAnimator.EndListener wrapIcon) {
        if (currentOrderView == null) return;
        if (orderSlideLayout == null) return;
        if (driverSlotView == null) return;
        if (orderSlideShadows == null) return;
        MenuAnimations.animateShowViews(currentOrderView, orderSlideLayout, driverSlotView, orderSlideShadows, waitingCard, orderGradient, bannerTitle, orderRideBtn, wrapIcon, 200, 100, isOrderAccelerated(), OrderDataManager.getInstance().isActive(), roundFade);
    }

    /**
     * Both views must be non-null or nothing happens; fadeInAndGrow gets the fixed value 250.
     */
    public static void animateCrossfade(View panelOrderView, View panelTextView, PropertyAnimator.EndListener wrapIcon) {
        if (panelOrderView == null) return;
        if (panelTextView == null) return;
        MenuAnimations.fadeInAndGrow(panelOrderView, panelTextView, wrapIcon, 250);
    }

    /**
     * The three-argument form expands the bundle info, and the four-argument overload below
     * collapses it. groupIndicators is passed without a null check.
     */
    public static void animateBundleInfo(View prevOrderView, View[] groupIndicators, SpecialTransportBundleInfoView.AnimationEndListener listener) {
        if (prevOrderView == null) return;
        SpecialTransportAnimator.expandBundleInfo(prevOrderView, groupIndicators, listener);
    }

    /**
     * Only tabsAuthView is checked; addingDelay goes to collapseBundleInfo unchanged.
     */
    public static void animateBundleInfo(View tabsAuthView, View[] noPushNotificationsViews, SpecialTransportBundleInfoView.AnimationEndListener listener, boolean addingDelay) {
        if (tabsAuthView == null) return;
        SpecialTransportAnimator.collapseBundleInfo(tabsAuthView, noPushNotificationsViews, listener, addingDelay);
    }

    /**
     * container is not null-checked, and its layout params are changed in place.
     */
    public static void setHeightWithTransition(ViewGroup groupsButtonContainer, View container, int value, boolean isAnimation) {
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.height = value;
        // beginDelayedTransition must run before setLayoutParams so the transition captures the
        // old height and animates to the new one. When isAnimation is false, the height changes at
        // once.
        if (isAnimation) {
            TransitionManager.beginDelayedTransition(groupsButtonContainer);
        }
        container.setLayoutParams(layoutParams);
    }

    /**
     * Chosen over the View overload when the argument's static type is TextView. Animates the text
     * color from currentValue to newValue, and does nothing when the two are equal.
     */
    public static void setValueIfChanged(TextView textView, int currentValue, int newValue) {
        if (textView == null) return;
        if (currentValue != newValue) {
            ColorTransitions.animateTextColor(textView, currentValue, newValue);
        }
    }

    /**
     * Both views fade together through TextFadeHelper. endListener is attached to only one of the
     * two animators, so it fires once.
     */
    public static void fadeOutText(TextView setDistanceView, TextView distanceToOrderView, PropertyAnimator.EndListener endListener, int duration) {
        if (setDistanceView == null || distanceToOrderView == null) return;
        TextFadeHelper.fadeOut(setDistanceView, distanceToOrderView, endListener, duration);
    }

    /**
     * Only the RecyclerView and adapter are checked; the crew list reaches fadeOutAndSetAdapter as
     * given, with the fixed value 150.
     */
    public static void animateRecyclerList(RecyclerView bundleRecyclerView, AvailableCrewAdapter pendingOrdersRecyclerView, List<Crew> allTransports) {
        if (bundleRecyclerView == null || pendingOrdersRecyclerView == null) return;
        CrewPanelAnimator.fadeOutAndSetAdapter(bundleRecyclerView, pendingOrdersRecyclerView, allTransports, 150);
    }

    /**
     * This int-only overload runs the "in" animation, and the overload below with
     * scaleAnimationStarted runs the "out" animation. Both leave waitForTransportButton unchecked
     * and pass the fixed 200 and 100.
     */
    public static void animateTabButton(MenuTabsAndButtonView groupsButtonContainer, View despButtonView, DraggableImageButton waitForTransportButton, int iconColor) {
        if (groupsButtonContainer == null) return;
        if (despButtonView == null) return;
        MenuAnimations.animateAdditionalGroupIn(groupsButtonContainer, despButtonView, waitForTransportButton, 200, 100, iconColor);
    }

    public static void animateTabButton(MenuTabsAndButtonView groupsButtonContainer, View despButtonView, DraggableImageButton waitForTransportButton, boolean scaleAnimationStarted, int iconColor) {
        if (groupsButtonContainer == null) return;
        if (despButtonView == null) return;
        MenuAnimations.animateAdditionalGroupOut(groupsButtonContainer, despButtonView, waitForTransportButton, scaleAnimationStarted, 200, 100, iconColor);
    }

    /**
     * Measures with AT_MOST 2000 px in both directions, so content that wants 2500 px reports
     * 2000. A null view yields 0. The call overwrites the view's measured size until its next
     * layout pass.
     */
    public static int measureHeight(View view) {
        if (view == null) return 0;
        view.measure(
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST)
        );
        return view.getMeasuredHeight();
    }

    /**
     * Before the slide starts, groupIndicators is shown when DriverSession reports map selection
     * enabled and set to GONE otherwise. expandedOrderView's offset is negated in the first
     * component, while prevOrderView and groupIndicators use positive offsets there. expandedOrder
     * and card, which are not null-checked, share a set with the spacing in the third component.
     */
    public static void animateSlideOut(View expandedOrderView, View prevOrderView, View groupIndicators, View expandedOrder, View card) {
        if (expandedOrderView == null) return;
        if (prevOrderView == null) return;
        if (groupIndicators == null) return;
        int visibility = DriverSession.getInstance().isMapSelectionEnabled() ? View.VISIBLE : View.GONE;
        groupIndicators.setVisibility(visibility);
        ViewAnimations.runFadeSequenceWithMargin(
                expandedOrderView, new SlideAnimator.SlideValues(-SlideAnimator.getSlideOffset(expandedOrderView), 0f, 0f, 0f),
                prevOrderView, new SlideAnimator.SlideValues(SlideAnimator.getSlideOffset(prevOrderView), 0f, 0f, 0f),
                groupIndicators, new SlideAnimator.SlideValues(SlideAnimator.getSlideOffset(groupIndicators), 0f, 0f, 0f),
                expandedOrder, card, new SlideAnimator.SlideValues(0f, 0f, Dimens.getSpacing(), 0f));
    }

    /**
     * Forces the two checked views to alpha 1 before slideButtonsDown; line and carView go through
     * unchecked.
     */
    public static void animatePinOut(View expandView, View driversCountView, View line, View carView, PinView.AnimationEndListener listener) {
        if (expandView == null) return;
        if (driversCountView == null) return;
        if (expandView.getAlpha() != 1) {
            expandView.setAlpha(1);
        }
        if (driversCountView.getAlpha() != 1) {
            driversCountView.setAlpha(1);
        }
        ViewAnimations.slideButtonsDown(expandView, driversCountView, line, carView, listener);
    }

    /**
     * Does nothing unless both views are non-null; collapseToMeasuredHeight gets the fixed value
     * 250.
     */
    public static void animateCrossfadeOut(View panelOrderView, View panelTextView, PropertyAnimator.EndListener endListener) {
        if (panelOrderView == null) return;
        if (panelTextView == null) return;
        MenuAnimations.collapseToMeasuredHeight(panelOrderView, panelTextView, endListener, 250);
    }

    /**
     * Counterpart of fadeOutText: alpha runs from 0 to 1 on both views, with the listener attached
     * to one of them.
     */
    public static void fadeInText(TextView setDistanceView, TextView distanceToOrderView, PropertyAnimator.EndListener endListener, int duration) {
        if (setDistanceView == null || distanceToOrderView == null) return;
        TextFadeHelper.fadeIn(setDistanceView, distanceToOrderView, endListener, duration);
    }

    /**
     * Because && binds tighter than ||, this is true whenever OrderDataManager reports an active
     * order. Otherwise it needs commission enabled plus either card payment allowed with no active
     * OrderManager order, or cash payment allowed. Example: with no active order, commission on,
     * cash off, card on and an active OrderManager order, the result is false; turning cash on
     * makes it true.
     */
    private static boolean isOrderAccelerated() {
        OrderManager manager = OrderManager.getInstance();
        boolean hasOrder = OrderDataManager.getInstance().isActive();
        return !hasOrder && manager.isCommissionEnabled() && !manager.isOrderActive() && manager.isCardPaymentAllowed() || !hasOrder && manager.isCashPaymentAllowed() && manager.isCommissionEnabled() || hasOrder;
    }

    /**
     * Uses the same AT_MOST 2000 px bounds as measureHeight, so widths are capped at 2000 and a
     * null view gives 0.
     */
    public static int measureWidth(View view) {
        if (view == null) return 0;
        view.measure(
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST)
        );
        return view.getMeasuredWidth();
    }

    /**
     * Returns without animating if either view is null; collapseFromCurrentHeight gets the fixed
     * value 250.
     */
    public static void animateCrossfadeReverse(View view, View container, PropertyAnimator.EndListener endListener) {
        if (view == null) return;
        if (container == null) return;
        MenuAnimations.collapseFromCurrentHeight(view, container, endListener, 250);
    }

    /**
     * Returns the same SlideAnimator offset that the slide sequences above use to build their
     * SlideValues.
     */
    public static float getOffset(View view) {
        return SlideAnimator.getSlideOffset(view);
    }

    /**
     * onFullscreenClose is passed as the end listener to expandToMeasuredHeight, with the fixed
     * value 250.
     */
    public static void animateCrossfadeAlt(View panelOrderView, View panelTextView, PropertyAnimator.EndListener onFullscreenClose) {
        if (panelOrderView == null) return;
        if (panelTextView == null) return;
        MenuAnimations.expandToMeasuredHeight(panelOrderView, panelTextView, onFullscreenClose, 250);
    }

    /**
     * Runs fadeInView with the view's own slide offset in the first component and zeros elsewhere;
     * a null view is ignored.
     */
    public static void resetTranslation(View view) {
        if (view == null) return;
        ViewAnimations.fadeInView(view, new SlideAnimator.SlideValues(
                SlideAnimator.getSlideOffset(view), 0f, 0f, 0f));
    }

}
