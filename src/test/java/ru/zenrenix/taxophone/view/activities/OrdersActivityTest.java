package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
    public void listsActiveOrdersInCreationOrderAndOpensOne() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        server.setOrderStepMillis(60000);
        StandInSession.start(server, "+7 900 555-66-77");
        DraftOrder draft = OrderManager.getInstance().getSelection();
        draft.updateFirstStop(StandInSession.address("Tverskaya street, 1", 55.7575, 37.6130));
        draft.setLastStop(StandInSession.address("Arbat street, 10", 55.7520, 37.5930));
        assertTrue(OrderManager.getInstance().sendOrder().blockingGet().isSuccess());
        draft = OrderManager.getInstance().getSelection();
        draft.updateFirstStop(StandInSession.address("Arbat street, 35", 55.7480, 37.5865));
        draft.setLastStop(StandInSession.address("Tverskaya street, 13", 55.7614, 37.6092));
        assertTrue(OrderManager.getInstance().sendOrder().blockingGet().isSuccess());

        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        OrdersActivity orders;
        try {
            OrdersActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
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
        assertEquals("Tverskaya street, 1", departure(list, 0));
        assertEquals("Arbat street, 35", departure(list, 1));
        list.getChildAt(0).findViewById(R.id.item_orders_view).performClick();

        Intent next = Screens.awaitNextStarted();
        assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
        Screens.open(next);
        Screens.settle(1500);
    }

    private static String departure(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.address_from_title)).getText().toString();
    }
}
