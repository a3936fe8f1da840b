package ru.zenrenix.taxophone.provider.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.auth.AuthPreferences;
import ru.zenrenix.taxophone.provider.cache4.CacheManager;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.OrderOptions;
import ru.zenrenix.taxophone.provider.payment.model.PaymentState;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentRulesTest {

    @Before
    public void setUp() {
        StandInServer.start().reset();
        VirtualServicesManager.getInstance().ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        VirtualServicesManager.getInstance().selectProgramByKey("city-taxi");
        SessionManager.getInstance().destroyInstance();
        SessionManager.getInstance().getState().clearStoredPayment();
    }

    @Test
    public void googlePayReportedUnavailableIsNeitherSelectedNorOffered() {
        JsonObject options = new JsonObject();
        options.addProperty("gpay_enable", true);
        ConfigManager.getInstance().clear();
        CacheManager.getInstance().saveOptions(new ConfigData(1L, options), "city-taxi");
        AuthPreferences.setAuthToken("token-1");
        SessionManager session = SessionManager.getInstance();
        assertTrue(session.isUserVerified());
        String readyJson = session.getApiClient().buildIsReadyToPayRequest().toString();
        Task<Boolean> ready = session.getPaymentsClient().isReadyToPay(IsReadyToPayRequest.fromJson(readyJson));
        session.setActive(ready.getResult());

        session.getState().selectGPay();

        assertFalse(session.getState().isGPayPayment());
        assertFalse(session.isOrderCreatable());
        assertEquals("cash", session.getState().getPaymentType());
    }

    @Test
    public void cardTakesWhatIsLeftToPay() {
        PaymentState state = SessionManager.getInstance().getState();
        state.setCardId("card-1");

        state.loadOrder(options("{\"total_sum\":500,\"paid_sum\":100,\"cash_sum\":400,\"bank_card_sum\":0,"
                + "\"is_active\":true,\"cashless_enabled\":true,\"paid_enabled\":true}"), null, null);
        assertEquals(400.0, state.getCardPart(), 0.001);
        assertEquals(0.0, state.getCashPart(), 0.001);

        state.distributeRemainder();
        assertEquals(400.0, state.getCardPart(), 0.001);
        assertEquals(0.0, state.getCashPart(), 0.001);
        assertTrue(state.isSelectedCard("card-1"));
        assertFalse(state.isFullyPaid());
    }

    @Test
    public void cashTakesWhatIsLeftOnceCashIsChosenAgain() {
        PaymentState state = SessionManager.getInstance().getState();
        state.setCardId("card-1");
        state.loadOrder(options("{\"total_sum\":300,\"paid_sum\":50,\"cash_sum\":250,\"bank_card_sum\":0,"
                + "\"is_active\":true,\"cashless_enabled\":true,\"paid_enabled\":true}"), null, null);

        state.selectCash();
        state.distributeRemainder();

        assertEquals(250.0, state.getCashPart(), 0.001);
        assertEquals(0.0, state.getCardPart(), 0.001);
        assertFalse(state.isSelectedCard("card-1"));
    }

    private static OrderOptions options(String json) {
        return new Gson().fromJson(json, OrderOptions.class);
    }
}
