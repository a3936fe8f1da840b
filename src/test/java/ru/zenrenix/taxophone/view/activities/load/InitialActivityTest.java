package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InitialActivityTest {

    @Test
    public void launcherLoadsTheGroupAndOpensCityChoice() throws Exception {
        try {
            StandInServer.start().reset();
        } catch (IllegalStateException portsTaken) {
            // the stand-in that README starts is already answering on these ports
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity initial = Robolectric.buildActivity(InitialActivity.class, launcher).setup().get();
        Screens.print(initial);

        Intent next = Screens.awaitNextStarted();
        assertEquals(SelectCityActivity.class.getName(), next.getComponent().getClassName());
        Screens.open(next);
    }
}
