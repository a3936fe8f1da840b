/*
 * Gives fragments three soft-keyboard helpers, each of which looks up the system
 * InputMethodManager through the fragment's context. Every helper does nothing when the fragment
 * has no context, such as before attach or after detach, or when the service lookup returns null.
 * Show and hide act on a given view, while toggle acts on whatever window currently has input
 * focus.
 */
package ru.zenrenix.taxophone.view.base2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

public class InputMethodFragment extends Fragment {

    protected void showKeyboard(View v) {
        if (getContext() != null) {
            InputMethodManager systemService = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (systemService != null) {
                // SHOW_IMPLICIT marks this as a request the user did not directly make, so the
                // system may decline to open the keyboard.
                systemService.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    protected void hideKeyboard(View v) {
        if (getContext() != null) {
            InputMethodManager systemService = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (systemService != null) {
                // The keyboard is closed for the window that holds v, so v must be attached to a
                // window to supply a token.
                systemService.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    protected void toggleKeyboard() {
        if (getContext() != null) {
            InputMethodManager systemService = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (systemService != null) {
                // The toggle needs no view: it hides the keyboard if it is showing and force-shows
                // it otherwise.
                systemService.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

}
