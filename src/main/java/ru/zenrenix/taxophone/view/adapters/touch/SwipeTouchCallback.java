/*
 * ItemTouchHelper callback that enables long-press vertical dragging and horizontal swiping for
 * every item, forwarding moves and swipes as adapter positions to an ItemMoveListener. View
 * holders must implement TouchStateListener, because selection and clearing cast the holder to it.
 * Swiped items are drawn by hand, fading as they slide.
 */
package ru.zenrenix.taxophone.view.adapters.touch;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public class SwipeTouchCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener listener;

    public SwipeTouchCallback(ItemMoveListener listener){
        this.listener = listener;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag: up | down, swipe: start | end
        return makeMovementFlags(3,
                48);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        listener.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true reports the move as done to ItemTouchHelper, whatever the listener did
        // with it.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled(){
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled(){
        return true;
    }


    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // any state other than idle
        if (actionState != 0) {
            // A ClassCastException results here if the holder does not implement
            // TouchStateListener.
            TouchStateListener listener = (TouchStateListener) viewHolder;
            listener.onSelectedChanged();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // clearView runs when the drag or swipe interaction ends, after which the holder is told
        // to leave its touched state.
        super.clearView(recyclerView, viewHolder);
        TouchStateListener listener = (TouchStateListener) viewHolder;
        listener.onClearedState();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // swipe state: fade the item out while it moves
        if (actionState == 1) {
            View itemView = viewHolder.itemView;
            // Opacity falls linearly with horizontal offset: with a width of 400 and dX of -100,
            // alpha is 1 - 100/400 = 0.75, and it reaches 0 at a full-width swipe.
            float alpha = 1 - Math.abs(dX) / itemView.getWidth();
            itemView.setAlpha(alpha);
            itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
