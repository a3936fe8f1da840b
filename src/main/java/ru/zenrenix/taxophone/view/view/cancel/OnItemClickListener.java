/*
 * A callback that receives the clicked view together with its item, whatever the item's type.
 */
package ru.zenrenix.taxophone.view.view.cancel;

import android.view.View;

public interface OnItemClickListener<Item> {
    void onItemClick(View v, Item item);
}
