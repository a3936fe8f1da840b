/*
 * Records whether the activity is between onResume and onPause, so callers can ask whether it is
 * currently resumed.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

@SuppressLint("Registered")
public class ResumeTrackingActivity extends LocationActivity {
    private boolean resumed;

    public boolean isActivityResumed() {
        return resumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}
