/*
 * Restarts the app as a new task rooted at the package's launch activity, then ends the process;
 * with no package manager or launch intent it does nothing.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

@SuppressLint("Registered")
public class RestartingActivity extends ConnectivityActivity {

    protected void restartApp() {
        Context context = this;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            final Intent launchIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                context.startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
                // Ending the process drops all in-memory state, so the relaunched task begins in a
                // fresh process.
                Runtime.getRuntime().exit(0);
            }
        }
    }
}
