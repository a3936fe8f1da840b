package ru.zenrenix.taxophone.provider.auth2;

import static org.junit.Assert.assertThrows;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.auth.AuthPreferences;
import ru.zenrenix.taxophone.provider.auth.core.AuthException;
import ru.zenrenix.taxophone.provider.auth.core.AuthService;

@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {

    @Test
    public void codeIsNotRequestedAgainWithin180Seconds() {
        AuthPreferences.setLastSmsRequestTime(new Date(System.currentTimeMillis() - 170_000));

        AuthManager.getInstance().sendAuthCode("Ivan", "+7 (900) 000-00-01")
                .test().awaitDone(10, TimeUnit.SECONDS)
                .assertError(AuthException.TooFrequentAuthException.class);
    }

    @Test
    public void replyCodesBecomeTheirAuthErrors() {
        AuthService service = new AuthService();

        assertThrows(AuthException.UnauthorizedAuthException.class, () -> service.throwForErrorCode(117));
        assertThrows(AuthException.BlockedAuthException.class, () -> service.throwForErrorCode(121));
        assertThrows(AuthException.BlackListedAuthException.class, () -> service.throwForErrorCode(109));
        service.throwForErrorCode(0);
        service.throwForErrorCode(101);
    }
}
