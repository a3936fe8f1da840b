package ru.zenrenix.taxophone.provider.auth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.auth.AuthPreferences;
import ru.zenrenix.taxophone.provider.auth.core.AuthException;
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
}
