/*
 * Single-method callback that performs an operation on a given RecyclerView view holder.
 */
package ru.zenrenix.taxophone.view.adapters.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewHolderAction {

    void apply(RecyclerView.ViewHolder holder);

}
