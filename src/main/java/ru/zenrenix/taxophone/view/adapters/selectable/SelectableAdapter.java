/*
 * Base RecyclerView adapter that reports clicks on item views to one registered listener as
 * positions; subclasses call bindClickListener while binding each item.
 */
package ru.zenrenix.taxophone.view.adapters.selectable;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {


    private OnItemSelectedListener listener;

    protected void notifySelected(int position, View view){
        // Clicks before a listener is set are dropped.
        if (listener != null){
            listener.onSelected(position);
        }
    }


    protected void bindClickListener(View view, int position){
        // The lambda captures the position at bind time, so a click reports that index until the
        // view is bound again.
        view.setOnClickListener(cv -> notifySelected(position, cv));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener){
        this.listener = listener;
    }

    public interface OnItemSelectedListener{
        void onSelected(int position);
    }

}
