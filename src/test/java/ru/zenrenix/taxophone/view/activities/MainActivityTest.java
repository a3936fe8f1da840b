package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.location.LocationProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void orderPutTogetherOnTheMainScreenReachesTheStandIn() throws Exception {
        StandInServer server = StandInSession.logIn("+7 999 111-22-33");
        MainActivity main = openAtTverskaya();
        assertTrue(Screens.print(main).contains("Tverskaya street, 1"));
        assertFalse(AvailableCrewCache.getInstance().getCrews().isEmpty());

        main.findViewById(R.id.arrival_address_views).findViewById(R.id.address_clickable_area).performClick();
        Screens.settle(500);
        SuggestedAddressesView suggested = find(main.getWindow().getDecorView(), SuggestedAddressesView.class, null);
        ((EditText) suggested.findViewById(R.id.address_title_edit_text)).setText("Bolshoi");
        Screens.settle(2000);
        RecyclerView list = suggested.findViewById(R.id.suggested_addresses_recycler_view);
        list.getChildAt(0).performClick();
        Screens.settle(2000);
        assertEquals("Bolshoi Theatre", OrderManager.getInstance().getArrivalAddress().getLabel());

        TextView comfort = find(main.getWindow().getDecorView(), TextView.class, "Comfort");
        ((View) comfort.getParent()).performClick();
        Screens.settle(2000);
        assertEquals(2, SelectionManager.getInstance().getSelected().getCrewTypeId().intValue());
        assertTrue(Screens.print(main).contains("~250.0 RUB"));

        ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0).performClick();
        Screens.settle(2000);
        // the bonus hint is the one check that asks here; answer it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent next = Screens.awaitNextStarted();
        assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
        Screens.open(next);
        Screens.settle(2000);

        OrderManager.getInstance().reloadOrders().blockingAwait(20, TimeUnit.SECONDS);
        assertEquals(1, OrderManager.getInstance().getOrders().size());
        Order order = OrderManager.getInstance().getOrders().get(0);
        assertTrue(order.getLastStop().getLabel().startsWith("Bolshoi Theatre"));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown()
                && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the main screen as the launcher does for a logged-in client, with the fix its location step left: Tverskaya street 1. */
    public static MainActivity openAtTverskaya() throws Exception {
        return openAt(55.7570, 37.6146);
    }

    /** Opens the main screen as the launcher does for a logged-in client whose location step left this fix. */
    public static MainActivity openAt(double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        LocationProvider.getInstance().setLocation(fix);
        MainActivity main = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Screens.settle(3000);
        return main;
    }
}
