/*
 * Gives FrameLayout-based views helpers that hide and show the soft keyboard through the system
 * InputMethodManager. Both helpers do nothing when that service is unavailable.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * Класс элемента с базовыми методами управления клавиатурой
 */

public class KeyboardControlView extends FrameLayout {
    public KeyboardControlView(Context context) {
        super(context);
    }

    public KeyboardControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Closes the keyboard for the window that holds v, using v's window token, so v should be
     * attached to a window.
     */
    protected void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != inputMethodManager) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * This uses toggleSoftInput rather than a plain show, so calling it while the keyboard is
     * already open can close the keyboard.
     */
    protected void showKeyboard() {
        if (getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
