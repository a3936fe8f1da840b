/*
 * A horizontal swipe stack that shows a previous, a selected and a next item, each in its own
 * container filled from one item layout. A SwipeStackController built over the three containers
 * receives every touch event. A tap detector turns a short, nearly still touch into a click on the
 * selected item. setItemLayoutResource inflates the item views. setItems fills the data, and with
 * no items the view collapses to zero height and carries a marker tag.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.animation.AnimationHelper;
import ru.zenrenix.taxophone.animation.SwipeStackController;
import ru.zenrenix.taxophone.view.view.cancel.OnItemClickListener;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SelectCrewSwipeStackView<Item extends SelectCrewSwipeStackView.Identifiable> extends BaseView {

    /**
     * setSelectedItem compares items by this id, so two objects with the same id count as the same
     * selection.
     */
    public interface Identifiable {
        int getItemId();
    }

    public interface ItemClickListener<Item> {
        void itemClicked(Item item);
    }

    public interface ItemSelectionListener<Item> {
        void itemSelected(Item item);
    }

    private SwipeStackController swipeController;

    private ItemClickListener<Item> clickListener;
    private ItemSelectionListener<Item> selectionListener;
    private OnItemClickListener<Item> itemAdapter;
    private ViewGroup previousItemContainer;
    private ViewGroup nextItemContainer;
    private ViewGroup selectedItemContainer;
    private TapDetector tapDetector;
    private List<Item> items;
    private Item selectedItem;
    private int itemLayoutResId;

    public SelectCrewSwipeStackView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    public SelectCrewSwipeStackView(Context context, AttributeSet attributeSet, int defStyleResId) {
        super(context, attributeSet, defStyleResId);
        initViews();
    }

    private void initViews() {
        // The layout is attached to this view, which lets the findViewById calls below reach the
        // three containers.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_horizontal_swipe_stack_view, this, true);
        previousItemContainer = findViewById(R.id.previous_item_container);
        nextItemContainer = findViewById(R.id.next_item_container);
        selectedItemContainer = findViewById(R.id.selected_item_container);

        swipeController = AnimationHelper.createSwipeStackAnimator(
                this,
                previousItemContainer,
                selectedItemContainer,
                nextItemContainer);

        tapDetector = new TapDetector();
    }

    /**
     * Each call clears the containers and inflates one fresh copy of the item layout into each of
     * them. It then moves the next container a full screen width to the right.
     */
    private void resetViews() {
        previousItemContainer.removeAllViews();
        selectedItemContainer.removeAllViews();
        nextItemContainer.removeAllViews();

        LayoutInflater.from(getContext()).inflate(itemLayoutResId, previousItemContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResId, selectedItemContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResId, nextItemContainer, true);

        // The cast needs the next container's parent to give it margin layout params;
        // requestLayout makes the new left margin take effect.
        ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) nextItemContainer.getLayoutParams());
        layoutParams.leftMargin = AnimationHelper.getScreenWidth(getContext());
        nextItemContainer.requestLayout();
    }

    @Override
    protected void refreshViews() {
    }

    /**
     * An index outside the list throws from List.get. A valid index updates the selection and
     * notifies the selection listener.
     */
    public void selectItemAt(int itemIndex) {
        selectedItem = items.get(itemIndex);
        if (selectionListener != null) {
            selectionListener.itemSelected(selectedItem);
        }
    }

    /**
     * Indices outside the list are ignored, so -1 or items.size() does nothing, but items and the
     * adapter must already be set.
     */
    public void bindItemView(int itemIndex, View itemView) {
        if (itemIndex >= 0 && itemIndex < items.size()) {
            itemAdapter.onItemClick(itemView, items.get(itemIndex));
        }
    }

    public void setItems(List<Item> items, Integer selectedIndex) {
        this.items = items;
        // Only a null index defaults to 0 and picks the first item. A given index moves the cards
        // but leaves selectedItem as it was.
        if (selectedIndex == null) {
            selectedIndex = 0;
            if (items != null && !items.isEmpty()) {
                selectedItem = items.get(selectedIndex);
            }
        }
        swipeController.loadCardsAt(selectedIndex);

        String tag = null;
        // A null or empty list gives zero height and the marker tag; a non-empty one gives
        // wrap-content height and clears the tag to null. Both paths need layout params to be
        // present already.
        if (items == null || items.isEmpty()) {
            getLayoutParams().height = 0;
            tag = "ZERO_HEIGHT_TAG";
        } else {
            getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        setTag(tag);
    }

    public List<Item> getItems() {
        return items;
    }

    public Item getSelectedItem() {
        return selectedItem;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // The controller sees each event before tap detection. Returning true keeps the rest of
        // the gesture coming to this view.
        swipeController.onTouch(event);
        if (tapDetector.isTap(event)) {
            if (clickListener != null) {
                clickListener.itemClicked(selectedItem);
            }
        }
        return true;
    }

    public void setAdapter(OnItemClickListener<Item> itemAdapter) {
        this.itemAdapter = itemAdapter;
    }

    public void setClickListener(ItemClickListener<Item> clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemLayoutResource(int resId) {
        itemLayoutResId = resId;
        resetViews();
    }

    public void setSelectedItem(Item item) {
        // A null item, or one whose id matches the current selection, changes nothing. When the
        // view is detached only the field is updated, and no animation runs.
        if (item != null && (selectedItem == null || selectedItem.getItemId() != item.getItemId())) {
            selectedItem = item;
            if (isAttached()) {
                swipeController.showItem(items.indexOf(item));
            }
        }
    }

    public void setSelectionListener(ItemSelectionListener<Item> selectionListener) {
        this.selectionListener = selectionListener;
    }

    private class TapDetector {

        /**
         * An up position of -1 or an up time of 0 marks the up event as not yet seen.
         */
        private long downTime, upTime;
        private int downX, upX;
        private int downY, upY;

        private boolean hasValidTap() {
            return upX > -1 && upY > -1 && downX > -1 && downY > -1 && downTime > 0 && upTime > 0;
        }

        /**
         * A down event resets the up values, so it returns false. For example, down at (100, 200)
         * and up at (130, 210) 80 ms later gives 30 < 45, 10 < 45 and 80 < 100, which counts as a
         * tap.
         */
        boolean isTap(MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
                downX = (int) motionEvent.getRawX();
                downY = (int) motionEvent.getRawY();
                upX = upY = -1;
                upTime = 0;
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                upTime = System.currentTimeMillis();
                upX = (int) motionEvent.getRawX();
                upY = (int) motionEvent.getRawY();
            }
            return hasValidTap() && Math.abs(upX - downX) < 45 && Math.abs(upY - downY) < 45 && upTime - downTime < 100;
        }
    }
}
