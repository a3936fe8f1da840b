/*
 * Sends the user to InitialActivity and closes the current screen whenever VirtualServicesManager
 * reports that its data is not loaded yet.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

@SuppressLint("Registered")
public class AuthGateActivity extends BaseDialogActivity {

    protected void openInitialScreenIfLoggedIn() {
        if (VirtualServicesManager.getInstance().isNotLoaded()) {
            InitialActivity.start(this);
            finish();
        }
    }
}
