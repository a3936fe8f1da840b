package ru.zenrenix.taxophone.provider.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth.AuthPreferences;
import ru.zenrenix.taxophone.provider.payment.model.CardPayment;
import ru.zenrenix.taxophone.provider.payment.model.CardPaymentRequest;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderPaymentTest {

    private StandInServer server;
    private SavedCard card;

    @Before
    public void setUp() {
        server = StandInServer.start();
        server.reset();
        AuthPreferences.setPhoneNumber("+7 (900) 000-00-03");
        VirtualServicesManager.getInstance().ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        VirtualServicesManager.getInstance().selectProgramByKey("city-taxi");
        SessionManager.getInstance().destroyInstance();

        server.setPaymentsApproved(true);
        CardPaymentRequest request = new CardPaymentRequest("5555-5555-5555-4444", "IVAN PETROV", "11/31", "321");
        SessionManager.getInstance().fetchOrderDetailsAsync(request).blockingGet();
        card = SessionManager.getInstance().loadOrderWithRequest(request, server.lastCardConfirmCode()).blockingGet();
        server.setPaymentsApproved(false);
    }

    @After
    public void tearDown() {
        server.setPaymentsApproved(false);
    }

    @Test
    public void cardPaymentIsDeclinedUntilTheGatewayApprovesIt() {
        SessionManager session = SessionManager.getInstance();

        CardPayment declined = session.startPayment(card.getCardId(), 350.0)
                .firstOrError().timeout(20, TimeUnit.SECONDS).blockingGet();
        assertTrue(declined.isFailed());

        server.setPaymentsApproved(true);
        CardPayment paid = session.startPayment(card.getCardId(), 350.0)
                .firstOrError().timeout(20, TimeUnit.SECONDS).blockingGet();
        assertTrue(paid.isSuccessful());
        assertEquals(350.0, Double.parseDouble(paid.getAmount()), 0.001);
    }
}
