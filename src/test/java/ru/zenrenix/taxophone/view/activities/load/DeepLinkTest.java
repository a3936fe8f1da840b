package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.provider.session2.ProviderState;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.MainActivityTest;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServer server = StandInSession.logIn("+7 900 444-55-66");
        app = RuntimeEnvironment.getApplication();
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.selectCity(services.getAvailableCities(true).get(0));
        ProviderState.clearInstance();
    }

    @Test
    public void orderLinkFillsTheDraftOfTheMainScreen() throws Exception {
        open("http://localhost/share?t=o&pid=partner-7&pic=77&from_str=Tverskaya%2C%201&from_coord=55.7575,37.6133"
                + "&to_str=Arbat%2C%2010&to_coord=55.7520,37.5960&gid=2");

        ProviderState link = SessionManager.getInstance().getCacheState();
        assertEquals("partner-7", link.getName());
        assertEquals("77", link.getVersion());
        assertEquals(2, link.getAccuracy());

        Intent next = Screens.awaitNextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        Screens.settle(3000);
        assertTrue(Screens.print(main.get()).contains("\"Tverskaya, 1\" \"entrance\" \"Arbat, 10\""));
        View root = main.get().getWindow().getDecorView();
        assertEquals(1f, MainActivityTest.find(root, TextView.class, "Comfort").getAlpha(), 0f);
        assertEquals(0.5f, MainActivityTest.find(root, TextView.class, "Economy").getAlpha(), 0f);
        AddressBeforeCreating departure = OrderManager.getInstance().getDepartureAddress();
        assertEquals(55.7575, departure.getLatitude(), 1e-6);
        assertEquals(37.6133, departure.getLongitude(), 1e-6);
        AddressBeforeCreating arrival = OrderManager.getInstance().getSelection().getLastStop();
        assertEquals(55.7520, arrival.getLatitude(), 1e-6);
        main.pause().stop().destroy();
    }

    @Test
    public void linksWithoutTheirParametersChangeNothing() {
        SessionManager links = SessionManager.getInstance();
        links.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/share")));
        assertFalse(links.isCacheReady());

        links.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/share?t=r")));
        assertFalse(links.isRegisteredDevice());
        assertEquals("REF_NOT_OPENED_FROM_LINK", links.getLink());

        links.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/share?t=r&rc=R1001")));
        assertEquals("REF_WRONG_VTM", links.getLink());
        assertEquals("", links.getUserToken());
    }

    private void open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Screens.print(Robolectric.buildActivity(InitialActivity.class, view).setup().get());
    }
}
