/*
 * Contract through which a touch helper reports swipes and drag moves by adapter position.
 */
package ru.zenrenix.taxophone.view.adapters.touch;

public interface ItemMoveListener {

    void onItemSwiped(int position);

    void onItemMoved(int fromPosition, int toPosition);

}
