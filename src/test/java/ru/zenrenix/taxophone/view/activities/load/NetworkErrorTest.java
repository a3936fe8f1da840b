package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest {

    @Test
    public void unreachableServerShowsTheNetworkErrorDialogWithItsLabelsAndTryAgainGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, launcher).setup().get();

        DialogFragment dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Screens.settle(100);
            dialog = (DialogFragment) initial.getSupportFragmentManager().findFragmentByTag("NETWORK_ERROR_DIALOG_TAG");
        }
        assertNotNull(dialog);
        assertEquals(" \"Could not connect to the server. Check your internet connection.\" \"Try again\" \"Call\" \"Exit\"",
                Screens.print("NetworkErrorDialog", dialog.getDialog().getWindow().getDecorView()));

        StandInServer.start().reset();
        dialog.getDialog().findViewById(R.id.dialog_network_error_try_again).performClick();
        Intent next = Screens.awaitNextStarted();
        assertEquals(SelectCityActivity.class.getName(), next.getComponent().getClassName());
    }
}
