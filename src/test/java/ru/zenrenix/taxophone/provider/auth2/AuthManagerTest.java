package ru.zenrenix.taxophone.provider.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth.AuthPreferences;
import ru.zenrenix.taxophone.provider.auth.core.AuthException;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {

    private static final String PHONE = "+7 (900) 123-45-67";

    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        server.reset();
    }

    @Test
    public void sendsCodeAndLogsInWithIt() {
        AuthManager auth = AuthManager.getInstance();
        auth.setAuthorized(false);

        auth.sendAuthCode("Ivan", PHONE).test().awaitDone(20, TimeUnit.SECONDS).assertValue(true);
        String code = server.lastAuthCode(PHONE);
        auth.register(PHONE, "Ivan", code, "", false).test().awaitDone(20, TimeUnit.SECONDS).assertValue(true);

        assertTrue(auth.hasAuthToken());
        assertTrue(auth.isAuthorized());
        assertEquals("+79001234567", AuthPreferences.getPhoneNumber());

        auth.setAuthorized(false);
        auth.restoreSession().test().awaitDone(20, TimeUnit.SECONDS).assertValue(true);
        assertTrue(auth.isAuthorized());
    }

    @Test
    public void sessionWithAnUnknownTokenIsNotRestored() {
        AuthPreferences.setAuthToken("unknown-token");
        AuthPreferences.setPhoneNumber("+79001234567");

        AuthManager.getInstance().restoreSession().test().awaitDone(20, TimeUnit.SECONDS)
                .assertError(AuthException.UnauthorizedAuthException.class);
    }

    @Test
    public void startWithAStaleStoredTokenReachesTheMainScreenThroughFastAuth() throws Exception {
        StandInSession.logIn(PHONE);
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.selectCity(services.getAvailableCities(true).get(0));
        AuthPreferences.setAuthToken("stale-token");

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Screens.print(Robolectric.buildActivity(InitialActivity.class, launcher).setup().get());
        Intent next = Screens.awaitNextStarted();
        assertEquals(MainActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
        assertFalse(AuthPreferences.getAuthToken().isEmpty() || AuthPreferences.getAuthToken().equals("stale-token"));
    }
}
