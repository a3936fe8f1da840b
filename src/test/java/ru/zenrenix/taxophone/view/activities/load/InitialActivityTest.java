package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InitialActivityTest {

    @Test
    public void launcherWalksThroughCityAndTaxiServiceChoiceToTheMainScreen() throws Exception {
        try {
            StandInServer.start().reset();
        } catch (IllegalStateException portsTaken) {
            // the stand-in that README starts is already answering on these ports
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<InitialActivity> controller = Robolectric.buildActivity(InitialActivity.class, launcher);
        shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity initial = controller.setup().get();
        Screens.print(initial);

        Intent next = Screens.awaitNextStarted();
        assertEquals(SelectCityActivity.class.getName(), next.getComponent().getClassName());
        Activity cities = Screens.open(next);
        clickItem(cities.findViewById(R.id.select_city_recycler), 0);

        next = Screens.awaitNextStarted();
        assertEquals(SelectVtmActivity.class.getName(), next.getComponent().getClassName());
        Activity services = Screens.open(next);
        clickItem(services.findViewById(R.id.select_vtm_recycler), 0);

        next = Screens.awaitNextStarted();
        assertEquals(TaxiCompanyActivity.class.getName(), next.getComponent().getClassName());
        Activity company = Screens.open(next);
        ((ViewGroup) company.findViewById(R.id.taxi_company_select_button)).getChildAt(0).performClick();

        next = Screens.awaitNextStarted();
        assertEquals(InitialActivity.class.getName(), next.getComponent().getClassName());
        Screens.open(next);
        next = Screens.awaitNextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Screens.open(next);
    }

    private static void clickItem(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
