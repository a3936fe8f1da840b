/*
 * Callback interface with two no-argument notifications, one for a selection change and one for a
 * cleared state.
 */
package ru.zenrenix.taxophone.view.adapters.touch;

public interface TouchStateListener {

    void onSelectedChanged();


    void onClearedState();
}
