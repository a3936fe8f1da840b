package ru.zenrenix.taxophone.view.view.map.markers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.map.maps.CustomTilesGoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.DoubleGisGoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.OsmGoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import standin.StandInServer;

/** The company option map_type picks the map the main screen runs on; each one starts and stops with the screen. */
@RunWith(RobolectricTestRunner.class)
public class MapModeBaseTest {

    @Test
    public void mapTypeOptionPicksTheMainScreenMap() throws Exception {
        StandInServer server = StandInSession.logIn("+7 999 111-22-66");
        Application app = RuntimeEnvironment.getApplication();
        Class<?>[] expected = {YandexMapView.class, YandexMapView.class, YandexMapView.class, OsmGoogleMapView.class,
                CustomTilesGoogleMapView.class, DoubleGisGoogleMapView.class, GoogleMapView.class, YandexMapView.class,
                GoogleMapView.class};
        for (int type = 0; type < expected.length; type++) {
            ConfigManager.getInstance().getCurrent().getData().addProperty("map_type", type);
            ActivityController<MainActivity> main =
                    Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
            Screens.settle(500);
            ViewGroup container = main.get().findViewById(R.id.main_activity_map_view_container);
            assertEquals("map_type " + type, expected[type], container.getChildAt(0).getClass());
            main.pause().stop().destroy();
        }
    }
}
