/*
 * Runs the crews bottom panel: it turns drag gestures into a container height and a SheetState,
 * and it runs the height and alpha steps for expanding, collapsing, restoring the footer and
 * swapping inner lists. Static fields carry drag state from one MotionEvent to the next, and
 * ACTION_UP clears three of them. Multi-step transitions are chained through PropertyAnimator end
 * listeners, so each step starts when the previous one ends. collapsedHeight is shared:
 * collapsePanel overwrites it, and handlePanelTouch then uses that value for its snap positions.
 */
package ru.zenrenix.taxophone.animation;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.util.Dimens;
import ru.zenrenix.taxophone.animation.AnimationHelper.AnimatedProperty;
import ru.zenrenix.taxophone.view.adapters.AvailableCrewAdapter;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.OrderCancelReasonsListView;
import ru.zenrenix.taxophone.view.view.SelectCrewButtonsView;
import ru.zenrenix.taxophone.view.view.cancel.SheetState;

/**
 * Every member is static, so the drag fields belong to one gesture at a time across all panels
 * that use this class.
 */
class CrewPanelAnimator {

	/**
	 * Raw Y of the first ACTION_MOVE in the current gesture; it is null between gestures so the
	 * next move captures a fresh start.
	 */
	private static Float touchStartY;
	/**
	 * Positive when the finger moved down, negative when it moved up; null after ACTION_UP, so a
	 * touch with no move takes the nearest-position branch.
	 */
	private static Float dragDistance;

	/**
	 * Height of crewsListContainer at the first move of a gesture; the dragged height is this
	 * value minus dragDistance.
	 */
	private static Integer expandedHeight;
	/**
	 * Measured lazily from the drag indicator on the first touch, then replaced by collapsePanel
	 * with the order bar height or 0.
	 */
	private static Integer collapsedHeight;

	/**
	 * Returns the new sheet state. ACTION_MOVE resizes the list container and returns the state
	 * unchanged; ACTION_UP picks a state; any other action returns sheetState and leaves the
	 * fields as they are.
	 */
	static SheetState handlePanelTouch(MotionEvent event, View footerButtons, View crewsListContainer, View container, View dragIndicator, View newCrewButtonContainer, SheetState sheetState) {
		if (collapsedHeight == null)
			collapsedHeight = AnimationHelper.measureHeight(dragIndicator);
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float currentY = event.getRawY();
			expandedHeight = expandedHeight != null ? expandedHeight : crewsListContainer.getHeight();
			touchStartY = touchStartY != null ? touchStartY : currentY;
			dragDistance = currentY - touchStartY;

			// Upper bound is the status bar plus the panel's top margin; the lower bound is the
			// screen bottom minus the footer's measured height.
			final int top = Dimens.getStatusBarHeight() + (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin);
			final int bottom = Dimens.getScreenHeight() - footerButtons.getMeasuredHeight();
			Rect rect = new Rect();
			newCrewButtonContainer.getGlobalVisibleRect(rect);
			// The move is ignored, and the container keeps its height, once the new-crew button's
			// visible top passes above the upper bound or the finger goes below that button.
			if (rect.top < top || currentY > rect.bottom)
				return sheetState;

			// Example: expandedHeight 800, start 1000, current 900 gives dragDistance -100 and
			// height 900, so dragging up grows the list.
			crewsListContainer.getLayoutParams().height = expandedHeight - (int) (float) (dragDistance);
			crewsListContainer.requestLayout();
			// The fraction fades the call button and divider as the finger rises. Example: top
			// 100, bottom 1700, currentY 900 gives alpha 0.5.
			if (footerButtons instanceof SelectCrewButtonsView) {
				((SelectCrewButtonsView) footerButtons).getCallFooterButton().setAlpha((currentY - top) / (bottom - top));
				((SelectCrewButtonsView) footerButtons).getDivider().setAlpha((currentY - top) / (bottom - top));
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Screen Y of the collapsed sheet edge; fullExpandedSheetY lies collapsedHeight pixels
			// below it.
			int collapsedSheetY = container.getHeight() - footerButtons.getHeight() - collapsedHeight - newCrewButtonContainer.getHeight();
			int fullExpandedSheetY = (int) (collapsedSheetY + collapsedHeight);
			// Drags longer than 150 px are judged by direction and by which side of
			// collapsedSheetY the finger ends on; shorter drags snap to the nearest position.
			if (dragDistance != null && Math.abs(dragDistance) > 150) {
				// If the finger ends exactly on collapsedSheetY, both flags are false and the
				// state stays as passed in.
				boolean bottom = event.getRawY() > collapsedSheetY;
				boolean top = event.getRawY() < collapsedSheetY;
				// Upward drag: ending above the line gives FULLY_EXPANDED, ending below gives
				// SINGLE_ITEM, and the call button fades out.
				if (dragDistance < 0) {
					if (top)
						sheetState = SheetState.FULLY_EXPANDED;
					else if (bottom)
						sheetState = SheetState.SINGLE_ITEM;

					if (footerButtons instanceof SelectCrewButtonsView)
						((SelectCrewButtonsView) footerButtons).getCallFooterButton().animate().alpha(0).setDuration(100).start();
				} else {
					// Downward drag: ending above gives SINGLE_ITEM, ending below gives
					// FULLY_COLLAPSED, and the call button fades back in.
					if (top)
						sheetState = SheetState.SINGLE_ITEM;
					else if (bottom)
						sheetState = SheetState.FULLY_COLLAPSED;

					if (footerButtons instanceof SelectCrewButtonsView)
						((SelectCrewButtonsView) footerButtons).getCallFooterButton().animate().alpha(1).setDuration(100).start();
				}
			} else {
				final int TOP = Dimens.getStatusBarHeight() + (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin);
				float toTop = Math.abs(event.getRawY() - TOP);
				float toCollapse = Math.abs(event.getRawY() - collapsedSheetY);
				float toExpand = Math.abs(event.getRawY() - fullExpandedSheetY);
				// The top is checked first, against the collapse point only. Example: TOP 100,
				// collapsedSheetY 1200, fullExpandedSheetY 1350, rawY 1300: toTop 1200 is not
				// below toCollapse 100, and 100 is not below toExpand 50, so the result is
				// FULLY_COLLAPSED.
				if (toTop < toCollapse) {
					sheetState = SheetState.FULLY_EXPANDED;
				} else if (toCollapse < toExpand)
					sheetState = SheetState.SINGLE_ITEM;
				else
					sheetState = SheetState.FULLY_COLLAPSED;
			}
			// collapsedHeight is kept; the other three are cleared so the next gesture captures a
			// new start and height.
			touchStartY = null;
			dragDistance = null;
			expandedHeight = null;
		}
		return sheetState;
	}

	private static void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * The old view goes GONE at once, and the new one starts from alpha 0 and fades in over 450
	 * ms.
	 */
	private static void swapWithFade(View viewToHide, View viewToShow) {
		viewToHide.setVisibility(View.GONE);
		viewToShow.setAlpha(0f);
		viewToShow.setVisibility(View.VISIBLE);
		new PropertyAnimator(viewToShow, AnimatedProperty.ALPHA, 0,
				1, 450).animateForward();
	}

	/**
	 * Both list types take OrderAccelerationListView.DisplayState. The third view becomes
	 * clickable; closeListView reverses this by setting it unclickable.
	 */
	private static void showListWithState(View list, View innerList, View hideables) {
		list.setVisibility(View.VISIBLE);
		if (innerList instanceof OrderAccelerationListView)
			((OrderAccelerationListView) innerList).setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
		else if (innerList instanceof OrderCancelReasonsListView)
			((OrderCancelReasonsListView) innerList).setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
		hideables.setClickable(true);
	}

	/**
	 * Alphas are zeroed first so that startContainerFadeIn's alpha-equals-zero checks start every
	 * fade. The container must be a ViewGroup, and its children are replaced by contentView alone.
	 * extraView may be null.
	 */
	private static void presentContainer(View contentView, View closeButton, View addOrderButton, View container, View extraView) {
        contentView.setAlpha(0);
        closeButton.setAlpha(0);
        closeButton.setVisibility(View.VISIBLE);
		addOrderButton.setAlpha(0);
		addOrderButton.setVisibility(View.VISIBLE);
        ((ViewGroup) container).removeAllViews();
        ((ViewGroup) container).addView(contentView);
        if (extraView != null)
            extraView.setVisibility(View.VISIBLE);
        startContainerFadeIn(closeButton, contentView, addOrderButton);
    }

	/**
	 * Each fade starts only if its view is exactly transparent. When the add-order button's fade
	 * ends, showListWithState marks the content list visible and makes the close button clickable.
	 */
	private static void startContainerFadeIn(View closeButton, View contentView, View addOrderButton) {
		if (closeButton.getAlpha() == 0) {
			PropertyAnimator animator = new PropertyAnimator(closeButton, AnimatedProperty.ALPHA, 0,
					1, 150);
			animator.animateForward();
		}
		if (contentView.getAlpha() == 0) {
			PropertyAnimator animator = new PropertyAnimator(contentView, AnimatedProperty.ALPHA, 0,
					1, 250);
			animator.animateForward();
		}
		if (addOrderButton.getAlpha() == 0){
			PropertyAnimator animator = new PropertyAnimator(addOrderButton, AnimatedProperty.ALPHA, 0,
					1, 150);
			animator.setEndListener(() -> showListWithState(addOrderButton, contentView, closeButton));
			animator.animateForward();
		}
	}

	/**
	 * The sequence runs: the crews container and the inner list fade in parallel, then the
	 * container height moves to targetHeight, then its children are replaced by list, which fades
	 * in, and finally closeListView resets the layout and calls closeListener.
	 */
	static void collapseListAnimated(View containerToAnimate, View innerListView, View list, View crewsListContainer, View closeButton, int targetHeight, OrderAccelerationListView.OnCloseListener closeListener) {
		closeButton.setVisibility(View.GONE);
		// Alpha returns to 1 while the button is GONE, so it is opaque the next time it is shown.
		closeButton.setAlpha(1f);
		// White is used during the height step; hideContainerThen switches the background back to
		// transparent.
		containerToAnimate.setBackgroundColor(Color.WHITE);

		PropertyAnimator showListAnimator = new PropertyAnimator(crewsListContainer,
				AnimatedProperty.ALPHA, 0, 1,
				150);
		showListAnimator.setEndListener(() -> showView(crewsListContainer));

		PropertyAnimator animator = new PropertyAnimator(containerToAnimate, AnimatedProperty.HEIGHT,
				containerToAnimate.getHeight(), targetHeight, 150);

		PropertyAnimator listAlphaOut = new PropertyAnimator(innerListView, AnimatedProperty.ALPHA, 1,
				0, 150);
		PropertyAnimator crewsAlphaIn = new PropertyAnimator(list, AnimatedProperty.ALPHA, 0,
				1, 150);
		listAlphaOut.setEndListener(animator::animateForward);
		crewsAlphaIn.setEndListener(() -> closeListView(containerToAnimate, innerListView, closeListener, crewsListContainer));
		animator.setEndListener(() -> hideContainerThen(containerToAnimate, list, crewsAlphaIn));

		// Only these two fades start here; the later steps start from the end listeners set above.
		showListAnimator.animateForward();
		listAlphaOut.animateForward();
	}

	/**
	 * extraView fades out only if it is fully opaque, and it is then hidden with its alpha reset.
	 * The height step runs on viewToHide, starting from its own height, while the target comes
	 * from containerToAnimate.
	 */
	static void animateHeightAndHide(View containerToAnimate, View viewToHide, View extraView, View contentView, View closeButton, View addOrderButton) {
		if (extraView != null && extraView.getAlpha() == 1.0f) {
			PropertyAnimator extraViewAnimator = new PropertyAnimator(extraView, AnimatedProperty.ALPHA, 1,
					0, 150);
			extraViewAnimator.setEndListener(() -> hideAndReset(extraView));
			extraViewAnimator.animateForward();
        }

        int height = containerToAnimate.getHeight();
        // Example: container height 1600 and top margin 48 give a target of 1552.
        int targetHeight = height - Math.round(TaxophoneApplication.getInstance().getResources()
				.getDimension(R.dimen.activity_available_crew_main_container_top_margin));

		PropertyAnimator animator = new PropertyAnimator(viewToHide, AnimatedProperty.HEIGHT,
				viewToHide.getHeight(), targetHeight, 150);
        animator.setEndListener(() -> presentContainer(contentView, closeButton, addOrderButton, viewToHide, extraView));
		animator.animateForward();
	}

    /**
     * The close button is hidden at once. crewsListContainer grows to the container height minus
     * the footer and top margin, for example 1800 - 200 - 48 = 1552.
     */
    static void expandPanel(View footer, View crewsListContainer, View container, View dragIndicator, View gradientView, View innerListView, View closeListButton, View extraElement, SheetState sheetState, boolean isScrollListSheetState) {
    	closeListButton.setVisibility(View.GONE);

		Resources res = TaxophoneApplication.getInstance().getResources();
		int marginTop = (int) res.getDimension(R.dimen.activity_available_crew_main_container_top_margin);
		int maxHeight = container.getHeight() - footer.getHeight() - marginTop;
		new PropertyAnimator(crewsListContainer, AnimatedProperty.HEIGHT,  crewsListContainer.getHeight(), maxHeight, 250).animateForward();
		// When the inner list is hidden and the sheet is not already fully expanded, the close
		// button's alpha runs out and fadeInReplacement then shows the inner list.
		if (innerListView.getVisibility() != View.VISIBLE && !SheetState.FULLY_EXPANDED.equals(sheetState)) {
			PropertyAnimator containerVisibilityAnimator = new PropertyAnimator(closeListButton, AnimatedProperty.ALPHA, 1,
					0, 250);
			containerVisibilityAnimator.setEndListener(() -> fadeInReplacement(closeListButton, innerListView));
			containerVisibilityAnimator.animateForward();
		}

		dragIndicator.setVisibility(View.VISIBLE);
		PropertyAnimator dragIndicatorVisibilityAnimator = new PropertyAnimator(dragIndicator, AnimatedProperty.ALPHA, 0,
				1, 150);
		// An indicator shorter than 10 px first grows from 0 to its measured height, and it fades
		// in afterwards only if it is not already opaque; otherwise it fades in at once.
		if (dragIndicator.getHeight() < 10) {
			PropertyAnimator heightAnimator = new PropertyAnimator(dragIndicator, AnimatedProperty.HEIGHT, 0,
					AnimationHelper.measureHeight(dragIndicator), 250);
			heightAnimator.setEndListener(() -> runIfNotOpaque(dragIndicator, dragIndicatorVisibilityAnimator));
			heightAnimator.animateForward();
		} else {
			dragIndicatorVisibilityAnimator.animateForward();
		}

		// The gradient drawable is set on every call, but its fade runs only if it is not already
		// fully opaque.
		gradientView.setBackground(ContextCompat.getDrawable(TaxophoneApplication.getInstance(), R.drawable.shape_transparent_to_gray_gradient));

        if (gradientView.getAlpha() != 1)
			new PropertyAnimator(gradientView, AnimatedProperty.ALPHA, 0, 1, 150).animateForward();

		// Alpha is forced to 0 just before the check, so the fade always runs when
		// isScrollListSheetState is true; otherwise the element stays visible but transparent.
		extraElement.setAlpha(0f);
		extraElement.setVisibility(View.VISIBLE);
        if (isScrollListSheetState && extraElement.getAlpha() != 1)
			new PropertyAnimator(extraElement, AnimatedProperty.ALPHA, 0, 1, 150).animateForward();

		if (footer instanceof SelectCrewButtonsView) {
			if (((SelectCrewButtonsView) footer).getCallFooterButton().getAlpha() > 0)
				((SelectCrewButtonsView) footer).getCallFooterButton().animate().alpha(0).setDuration(250).start();
			if (((SelectCrewButtonsView) footer).getDivider().getAlpha() > 0)
				((SelectCrewButtonsView) footer).getDivider().animate().alpha(0).setDuration(250).start();
		}
    }

    /**
     * An order bar tagged "ZERO_HEIGHT_TAG" counts as 0 height. Target height is the bar plus
     * small and micro margins, plus the icon size and smallest margin when the new-order button is
     * visible.
     */
    static void collapsePanel(View container, View orderBar, View listView, View list, View newOrderButton, View placeholder, View contentView, SheetState sheetState, boolean isShowTransparentBackground, View subscription) {
        boolean isCollapsed = orderBar.getTag() != null && orderBar.getTag().toString().equals("ZERO_HEIGHT_TAG");
        Resources resources = TaxophoneApplication.getInstance().getResources();
		collapsedHeight = isCollapsed? 0: AnimationHelper.measureHeight(orderBar);
		int targetHeight = collapsedHeight + (int) resources.getDimension(R.dimen.small_margin) + (int) resources.getDimension(R.dimen.micro_margin);
		if (newOrderButton.getVisibility() == View.VISIBLE) targetHeight +=(int) resources.getDimension(R.dimen.medium_icon_size) + (int) resources.getDimension(R.dimen.smallest_margin);
        new PropertyAnimator(container, AnimatedProperty.HEIGHT,  container.getHeight(), targetHeight, 250).animateForward();

        // The placeholder fades out and is swapped for the order bar, unless the state is
        // SINGLE_ITEM and the placeholder is already transparent.
        if (!SheetState.SINGLE_ITEM.equals(sheetState) || placeholder.getAlpha() != 0) {
            PropertyAnimator strokeAnimator = new PropertyAnimator(placeholder, AnimatedProperty.ALPHA, 1, 0, 250);
            strokeAnimator.setEndListener(() -> swapWithFade(placeholder, orderBar));
            strokeAnimator.animateForward();
        }
        // A list with height shrinks to 0 and then goes GONE; a zero-height list goes GONE at
        // once.
        if (listView.getHeight() != 0) {
			PropertyAnimator closeListButtonVisibilityAnimator = new PropertyAnimator(listView, AnimatedProperty.HEIGHT, listView.getHeight(), 0, 250);
			closeListButtonVisibilityAnimator.setEndListener(() ->  hide(listView));
			closeListButtonVisibilityAnimator.animateForward();
		} else {
			listView.setVisibility(View.GONE);
		}

        if (listView.getAlpha() != 0)
            new PropertyAnimator(listView, AnimatedProperty.ALPHA, 1, 0, 150).animateForward();

        if (list.getAlpha() != 0)
			new PropertyAnimator(list, AnimatedProperty.ALPHA, 1, 0, 150).animateForward();

        if (isShowTransparentBackground && contentView.getAlpha() != 0)
			new PropertyAnimator(contentView, AnimatedProperty.ALPHA, 1, 0, 150).animateForward();

        // The cast has no check, so subscription must be a SelectCrewButtonsView or a
        // ClassCastException is thrown.
        SelectCrewButtonsView selectCrewButtonsView = (SelectCrewButtonsView)subscription;
        if (selectCrewButtonsView.getCallFooterButton().getAlpha() < 1)
        	selectCrewButtonsView.getCallFooterButton().animate().alpha(1).setDuration(250).start();
        if (selectCrewButtonsView.getDivider().getAlpha() < 1)
        	selectCrewButtonsView.getDivider().animate().alpha(1).setDuration(250).start();
    }

    /**
     * Works like collapsePanel, but the target uses the order bar's current height, adds no
     * new-order button term, and leaves collapsedHeight unchanged. The transparent background
     * shrinks to 0 and fades out.
     */
    static void restoreFooter(View container, View transparentBackground, View list, View orderBar, View contentView, boolean hidingState, View subscription) {
        int targetHeight = orderBar.getHeight() + (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.small_margin) + (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.micro_margin);
        new PropertyAnimator(container, AnimatedProperty.HEIGHT,  container.getHeight(), targetHeight , 250).animateForward();
        if (transparentBackground.getHeight() != 0) {
            new PropertyAnimator(transparentBackground, AnimatedProperty.HEIGHT, transparentBackground.getHeight(),
                    0, 250).animateForward();
        }
        if (transparentBackground.getAlpha() != 0)
            new PropertyAnimator(transparentBackground, AnimatedProperty.ALPHA, 1, 0, 150).animateForward();

        if (list.getAlpha() != 0)
			new PropertyAnimator(list, AnimatedProperty.ALPHA, 1, 0, 150).animateForward();

        if (hidingState && contentView.getAlpha() != 0)
			new PropertyAnimator(contentView, AnimatedProperty.ALPHA, 1, 0, 150).animateForward();

        // As in collapsePanel, subscription must be a SelectCrewButtonsView.
        SelectCrewButtonsView selectCrewButtonsView = (SelectCrewButtonsView)subscription;
        if (selectCrewButtonsView.getCallFooterButton().getAlpha() < 1)
        	selectCrewButtonsView.getCallFooterButton().animate().alpha(1).setDuration(250).start();
        if (selectCrewButtonsView.getDivider().getAlpha() < 1)
        	selectCrewButtonsView.getDivider().animate().alpha(1).setDuration(250).start();
    }

    /**
     * Last step of collapseListAnimated. The container's params must be
     * RelativeLayout.LayoutParams; WRAP_CONTENT replaces the numeric height. closeListener may be
     * null.
     */
    private static void closeListView(View container, View list, OrderAccelerationListView.OnCloseListener closeListener, View hideables) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		container.setLayoutParams(params);
		container.requestLayout();

		if (list instanceof OrderAccelerationListView)
			((OrderAccelerationListView) list).setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);
		else if (list instanceof OrderCancelReasonsListView)
			((OrderCancelReasonsListView) list).setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);

		if (closeListener != null)
			closeListener.doAfterClose();

		hideables.setClickable(false);
	}

	/**
	 * The container must be a ViewGroup. nextAnimator starts only after list is its only child.
	 */
	private static void hideContainerThen(View container, View contentView, PropertyAnimator nextAnimator) {
		((ViewGroup) container).removeAllViews();
		((ViewGroup) container).addView(contentView);
		container.setBackgroundColor(Color.TRANSPARENT);
		nextAnimator.animateForward();
	}

	/**
	 * Skips the fade when the view is already fully opaque.
	 */
	private static void runIfNotOpaque(View view, PropertyAnimator nextAnimator) {
		if (view.getAlpha() != 1) nextAnimator.animateForward();
	}

	/**
	 * Crews are set on the adapter and the adapter attached while the RecyclerView is still
	 * transparent from the fade-out, and only then does it fade back in.
	 */
	private static void fadeInAdapter(RecyclerView recyclerView, int duration, AvailableCrewAdapter adapter, List<Crew> crews) {
		PropertyAnimator animator = new PropertyAnimator(recyclerView, AnimatedProperty.ALPHA, 0, 1, duration);
		adapter.setCrews(crews);
		recyclerView.setAdapter(adapter);
		animator.animateForward();
	}

	/**
	 * Runs two phases of the given duration each: a fade-out, then the data swap and a fade-in.
	 */
	static void fadeOutAndSetAdapter(RecyclerView recyclerView, AvailableCrewAdapter adapter, List<Crew> crews, int duration) {
		PropertyAnimator animator = new PropertyAnimator(recyclerView, AnimatedProperty.ALPHA, 1, 0, duration);
		animator.setEndListener(() -> fadeInAdapter(recyclerView, duration, adapter, crews));
		animator.animateForward();
	}

	private static void hideAndReset(View view) {
		view.setVisibility(View.GONE);
		// Alpha returns to 1 so that animateHeightAndHide's full-opacity check passes the next
		// time this view is shown.
		view.setAlpha(1f);
	}

	/**
	 * The close button goes GONE, and the inner list starts at alpha 0 and fades in over 450 ms.
	 */
	private static void fadeInReplacement(View closeListButton, View innerListView) {
		closeListButton.setVisibility(View.GONE);
		innerListView.setAlpha(0f);
		innerListView.setVisibility(View.VISIBLE);
		PropertyAnimator orderRVAnimator = new PropertyAnimator(innerListView, AnimatedProperty.ALPHA,
				0, 1, 450);
		orderRVAnimator.animateForward();
	}

	private static void hide(View view) {
		view.setVisibility(View.GONE);
	}
}
