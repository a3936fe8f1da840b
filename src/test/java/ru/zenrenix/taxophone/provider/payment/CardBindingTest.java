package ru.zenrenix.taxophone.provider.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth.AuthPreferences;
import ru.zenrenix.taxophone.provider.payment.model.CardPaymentRequest;
import ru.zenrenix.taxophone.provider.payment.model.PaymentModel;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CardBindingTest {

    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        server.reset();
        AuthPreferences.setPhoneNumber("+7 (900) 000-00-02");
        VirtualServicesManager.getInstance().ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        VirtualServicesManager.getInstance().selectProgramByKey("city-taxi");
        SessionManager.getInstance().destroyInstance();
        SessionManager.getInstance().clearCache();
    }

    @After
    public void tearDown() {
        server.setPaymentsApproved(false);
    }

    @Test
    public void cardTheGatewayDeclinesIsNotBound() throws Exception {
        SessionManager session = SessionManager.getInstance();

        session.fetchOrderDetailsAsync(new CardPaymentRequest("4111-1111-1111-1111", "IVAN PETROV", "12/30", "123"))
                .test().awaitDone(20, TimeUnit.SECONDS)
                .assertError(IOException.class);

        List<SavedCard> cards = session.loadOrders().blockingGet();
        assertTrue(cards.isEmpty());
        assertTrue(session.getOrders().isEmpty());
    }

    @Test
    public void approvedCardIsBoundWithTheBankCode() {
        server.setPaymentsApproved(true);
        SessionManager session = SessionManager.getInstance();
        CardPaymentRequest request = new CardPaymentRequest("4111-1111-1111-1111", "IVAN PETROV", "12/30", "123");

        PaymentModel authorization = session.fetchOrderDetailsAsync(request).blockingGet();
        assertSame(request, authorization);
        assertTrue(request.isNativePayment());

        SavedCard card = session.loadOrderWithRequest(request, server.lastCardConfirmCode()).blockingGet();
        assertTrue(card.isVisa());
        assertEquals("****1111", card.getMaskedNumber());
        assertEquals(card.getCardId(), session.getOrders().get(0).getCardId());

        List<SavedCard> listed = session.loadOrders().blockingGet();
        assertEquals(1, listed.size());
        assertEquals(card.getCardId(), listed.get(0).getCardId());
    }
}
