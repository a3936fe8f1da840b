package ru.zenrenix.taxophone.view.activities.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.MainActivityTest;
import standin.StandInServer;

/** The checks the create-order button runs on the main screen before an order goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class OrderChecksActivityTest {

    @Test
    public void failedChecksKeepTheOrderFromTheServer() throws Exception {
        StandInServer server = StandInSession.logIn("+7 999 111-22-44");
        MainActivity main = MainActivityTest.openAtTverskaya();
        OrderManager orders = OrderManager.getInstance();
        DraftOrder draft = orders.getSelection();
        JsonObject options = ConfigManager.getInstance().getCurrent().getData();

        // a destination is required and none is given
        options.addProperty("destination_required", true);
        assertStopped(main, "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
        options.addProperty("destination_required", false);

        // the departure lies outside the company's service radius (km): Kazan, the company works 40 km around Moscow
        options.addProperty("radius_of_taxi_service", 40);
        orders.setDepartureAddress(StandInSession.address("Bauman street, 1", 55.7887, 49.1221));
        assertStopped(main, "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
        orders.setDepartureAddress(StandInSession.address("Tverskaya street, 1", 55.7570, 37.6146));

        // a pre-order whose time has passed meanwhile
        draft.setNew(false);
        draft.setCreatedDate(new Date(System.currentTimeMillis() - 3600_000L));
        assertStopped(main, null);
        assertEquals(main.getString(R.string.activity_main_order_in_past_warning), ShadowToast.getTextOfLatestToast());
        draft.setNew(true);

        // the estimate came back at an increased tariff
        orders.setPreliminaryInfo(new Gson().fromJson("{\"costs\":[{\"crew_group_id\":1,\"cost\":300,\"tariff_kind\":\"increased\"},"
                + "{\"crew_group_id\":2,\"cost\":500,\"tariff_kind\":\"increased\"}]}", OrderPreliminaryInfo.class));
        assertStopped(main, "TARIFF_INCREASED_TAG");

        orders.reloadOrders().blockingAwait(20, TimeUnit.SECONDS);
        assertTrue(orders.getOrders().isEmpty());
    }

    private static void assertStopped(MainActivity main, String dialogTag) throws InterruptedException {
        ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0).performClick();
        Screens.settle(2500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        if (dialogTag != null) {
            DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(dialogTag);
            assertNotNull(dialogTag, dialog);
            dialog.dismiss();
            Screens.settle(200);
        }
    }
}
