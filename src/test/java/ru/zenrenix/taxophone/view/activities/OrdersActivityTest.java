package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.view.Screens;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersActivityTest {

    @Test
    public void badgeCountsSearchingOrdersAndAReopenedOneShowsItsSearch() throws Exception {
        StandInServer server = StandInSession.logIn("+7 900 555-66-77");
        server.setOrderStepMillis(60000);
        DraftOrder draft = OrderManager.getInstance().getSelection();
        for (String house : new String[]{"Tverskaya street, 13", "Tverskaya street, 1"}) {
            draft.updateFirstStop(StandInSession.address(house, 55.7575, 37.6130));
            draft.setLastStop(StandInSession.address("Kazansky railway station", 55.7740, 37.6560));
            SelectCrewActivityTest.placeOrder().findViewById(R.id.auto_search_button).performClick();
        }

        MainActivity main = MainActivityTest.openAtTverskaya();
        assertEquals("2", ((TextView) main.findViewById(R.id.orders_count)).getText().toString());
        assertTrue(main.findViewById(R.id.orders_button).isShown());
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        OrdersActivity orders;
        try {
            main.findViewById(R.id.orders_button).performClick();
            orders = Screens.open(Screens.awaitNextStarted());
            Screens.settle(2000);
        } finally {
            System.setErr(err);
        }
        assertFalse(printed.toString(), printed.toString().contains("ParseException"));
        RecyclerView list = orders.findViewById(R.id.orders_recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 800);
        Screens.print(orders);
        assertEquals("Tverskaya street, 13", departure(list, 0));
        assertEquals("Tverskaya street, 1", departure(list, 1));
        list.getChildAt(0).findViewById(R.id.item_orders_view).performClick();

        Intent next = Screens.awaitNextStarted();
        assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
        SelectCrewActivity reopened = Screens.open(next);
        Screens.settle(1500);
        Screens.print(reopened);
        assertTrue(reopened.findViewById(R.id.acceleration_button).isShown());
        assertFalse(reopened.findViewById(R.id.select_crew_list_view).isShown());
    }

    private static String departure(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.address_from_title)).getText().toString();
    }
}
