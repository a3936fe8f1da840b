/*
 * Drives a three-slot card carousel. Swipes detected from forwarded touch events move the current
 * index with wraparound, select the item, and slide a container by changing its left margin. The
 * left, center and right slots are then rebound around the new index. Container width is read
 * lazily because it is zero until layout, so the constructor's value is refreshed on the first
 * swipe or showItem call. Item views are bound through the stack view, which owns the item list.
 */
package ru.zenrenix.taxophone.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.SelectCrewSwipeStackView;

public class SwipeStackController implements SwipeGestureListener.OnSwipeListener {

    private GestureDetector gestureDetector;
    private ViewGroup leftContainer;
    private ViewGroup centerContainer;
    private ViewGroup rightContainer;
    private SelectCrewSwipeStackView swipeStackView;
    private int currentIndex;
    private int containerWidth;

    SwipeStackController(SelectCrewSwipeStackView swipeStackView, ViewGroup leftContainer, ViewGroup centerContainer, ViewGroup rightContainer) {
        this.gestureDetector = new GestureDetector(swipeStackView.getContext(), new SwipeGestureListener(this));
        this.swipeStackView = swipeStackView;
        this.leftContainer = leftContainer;
        this.centerContainer = centerContainer;
        this.rightContainer = rightContainer;

        // This is zero if the center container has not been laid out yet; later calls retry.
        this.containerWidth = centerContainer.getWidth();
    }

    private void showNextCard() {
        if (swipeStackView.getItems().isEmpty()) return;
        // Wraps from the last item to the first: with three items, index 2 becomes -1 and the
        // pre-increment selects 0.
        if (currentIndex == swipeStackView.getItems().size() - 1) currentIndex = -1;
        swipeStackView.selectItemAt(++currentIndex);

        PropertyAnimator animator = AnimationHelper.createPropertyAnimator(rightContainer,
                AnimationHelper.AnimatedProperty.MARGIN_LEFT, containerWidth, 0, 300);
        animator.setEndListener(() -> finishNextSwipe());
        animator.animateForward();
    }

    private void showPreviousCard() {
        if (swipeStackView.getItems().isEmpty()) return;
        // Wraps from the first item to the last: with three items, index 0 becomes 3 and the
        // pre-decrement selects 2.
        if (currentIndex == 0) currentIndex = swipeStackView.getItems().size();
        swipeStackView.selectItemAt(--currentIndex);

        PropertyAnimator animator = AnimationHelper.createPropertyAnimator(centerContainer,
                AnimationHelper.AnimatedProperty.MARGIN_LEFT, 0, containerWidth, 300);
        animator.setEndListener(() -> finishPreviousSwipe());
        animator.animateForward();
    }

    private void finishPreviousSwipe() {
        swipeStackView.bindItemView(currentIndex, centerContainer);
        if (currentIndex > 0) {
            swipeStackView.bindItemView(currentIndex - 1, leftContainer);
        }
        if (currentIndex < swipeStackView.getItems().size() - 1) {
            swipeStackView.bindItemView(currentIndex + 1, rightContainer);
        }
        // Rebinding has already put the new item in the center, so its margin snaps back to zero
        // for the next swipe.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) centerContainer.getLayoutParams();
        layoutParams.leftMargin = 0;
        centerContainer.requestLayout();
    }

    private void finishNextSwipe() {
        swipeStackView.bindItemView(currentIndex, centerContainer);
        if (currentIndex > 0) {
            swipeStackView.bindItemView(currentIndex - 1, leftContainer);
        }
        if (currentIndex < swipeStackView.getItems().size() - 1) {
            swipeStackView.bindItemView(currentIndex + 1, rightContainer);
        }
        // The right slot returns to a margin of one width so it can slide in again on the next
        // left swipe.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rightContainer.getLayoutParams();
        layoutParams.leftMargin = containerWidth; // вернуть
        rightContainer.requestLayout();
    }

    @Override
    public void onSwipeRight() {
        if (containerWidth == 0)
            containerWidth = centerContainer.getWidth();
        showPreviousCard();
    }

    public void showItem(int index) {
        loadCardsAt(index);
        if (containerWidth == 0)
            containerWidth = centerContainer.getWidth();
    }

    public void onTouch(MotionEvent event) {
        // Callers must feed touch events here, and the detector's return value is discarded.
        gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onSwipeLeft() {
        if (containerWidth == 0)
            containerWidth = centerContainer.getWidth();
        showNextCard();
    }

    public void loadCardsAt(int position) {
        if (swipeStackView.getItems() == null
                || position < 0 || position >= swipeStackView.getItems().size())
            return;
        // Neighbour slots are bound only when such an index exists, so at either end the side
        // container on that side keeps its previous content.
        currentIndex = position;
        if (currentIndex != 0)
            swipeStackView.bindItemView(currentIndex - 1, leftContainer);

        if (currentIndex >= 0 && currentIndex < swipeStackView.getItems().size())
            swipeStackView.bindItemView(currentIndex, centerContainer);

        if (currentIndex < swipeStackView.getItems().size() - 1)
            swipeStackView.bindItemView(currentIndex + 1, rightContainer);
    }
}
