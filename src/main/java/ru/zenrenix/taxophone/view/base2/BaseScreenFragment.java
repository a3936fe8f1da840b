/*
 * Empty subclass that only passes down the keyboard helpers from InputMethodFragment.
 */
package ru.zenrenix.taxophone.view.base2;

public class BaseScreenFragment extends InputMethodFragment {
}
