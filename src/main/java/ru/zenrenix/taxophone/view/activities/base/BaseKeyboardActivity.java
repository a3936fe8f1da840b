/*
 * Hides the soft keyboard for the window that holds the given view, using the system input method
 * service.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

@SuppressLint("Registered")
public class BaseKeyboardActivity extends ResumeTrackingActivity {

	protected void setupLoggingButton(View gsonMessagingAdapter23) {
		// Скрываем клавиатуру
		final InputMethodManager x5InputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// If the service is unavailable, nothing is done.
		if (x5InputMethodManager != null) {
			x5InputMethodManager.hideSoftInputFromWindow(
					gsonMessagingAdapter23.getWindowToken(),
					0
			);
		}
	}
}
