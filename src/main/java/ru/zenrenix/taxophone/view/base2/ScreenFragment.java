/*
 * Base class that concrete screens extend to get the keyboard helpers.
 */
package ru.zenrenix.taxophone.view.base2;

public class ScreenFragment extends BaseScreenFragment {
}
