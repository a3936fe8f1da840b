package ru.zenrenix.taxophone.view.adapters.touch;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.g;

public class SwipeTouchCallback extends g.a_2 {

    private final ItemMoveListener listener;

    public SwipeTouchCallback(ItemMoveListener listener){
        this.listener = listener;
    }

    @Override
    public void a(RecyclerView.x viewHolder, int direction) {
        listener.onItemSwiped(viewHolder.e());
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.x viewHolder) {
        // drag: up | down, swipe: start | end
        return b(3,
                48);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.x source, RecyclerView.x target) {
        listener.onItemMoved(source.e(), target.e());
        return true;
    }

    @Override
    public boolean a(){
        return true;
    }

    @Override
    public boolean b(){
        return true;
    }


    @Override
    public void b(RecyclerView.x viewHolder, int actionState) {
        // any state other than idle
        if (actionState != 0) {
            TouchStateListener listener = (TouchStateListener) viewHolder;
            listener.onSelectedChanged();
        }
        super.b(viewHolder, actionState);
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.x viewHolder) {
        super.d(recyclerView, viewHolder);
        TouchStateListener listener = (TouchStateListener) viewHolder;
        listener.onClearedState();
    }

    @Override
    public void b(Canvas c, RecyclerView recyclerView, RecyclerView.x viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // swipe state: fade the item out while it moves
        if (actionState == 1) {
            View itemView = viewHolder.a;
            float alpha = 1 - Math.abs(dX) / itemView.getWidth();
            itemView.setAlpha(alpha);
            itemView.setTranslationX(dX);
        } else {
            super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
