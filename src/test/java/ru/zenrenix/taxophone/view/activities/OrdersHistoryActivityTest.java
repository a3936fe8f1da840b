package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.cache.OrderCacheManager;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.base.OrderHistoryOptionsDialog;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryActivityTest {

    @Test
    public void repeatsACancelledOrderFromHistory() throws Exception {
        OrdersHistoryActivity history = openHistoryWithACancelledOrder("+7 999 222-33-44");
        OrderManager manager = OrderManager.getInstance();
        assertTrue(Screens.print(history).contains("Arbat street, 10"));
        Drawer.firstRow(history.findViewById(R.id.history_recycler)).performClick();
        Screens.settle(2000);
        assertTrue(Screens.print(history).contains("150.0 RUB"));

        manager.setDraftOrder(new DraftOrder());
        history.findViewById(R.id.repeat_order).performClick();
        Screens.settle(500);

        assertTrue(history.isFinishing());
        assertEquals("Tverskaya street, 1", manager.getSelection().getFirstStop().getLabel());
        assertEquals("Arbat street, 10", manager.getSelection().getLastStop().getLabel());
    }

    @Test
    public void deletesAFinishedAndACancelledOrderFromHistory() throws Exception {
        StandInServer server = StandInSession.logIn("+7 999 222-33-46");
        OrderManager manager = OrderManager.getInstance();
        manager.getSelection().updateFirstStop(StandInSession.address("Tverskaya street, 7", 55.7589, 37.6117));
        manager.getSelection().setLastStop(StandInSession.address("Arbat street, 10", 55.7520, 37.5930));
        manager.sendOrder().blockingGet();
        manager.requestCancelOrder().blockingAwait(); // still searching: the order never had a car
        manager.clearOrder();
        server.setOrderStepMillis(200);
        manager.getSelection().updateFirstStop(StandInSession.address("Tverskaya street, 7", 55.7589, 37.6117));
        manager.getSelection().setLastStop(StandInSession.address("Arbat street, 35", 55.7480, 37.5865));
        String orderId = String.valueOf(manager.sendOrder().blockingGet().getOrderId());
        while (!"finished".equals(manager.fetchOrderState(orderId).blockingGet().getState())) {
            Thread.sleep(200);
        }
        manager.clearOrder();
        OrderCacheManager.getInstance().clearOrders();
        MainActivity main = Drawer.openMain();
        OrdersHistoryActivity history = Drawer.open(main, R.id.nav_item_orders_history);
        assertTrue(Screens.print(history).contains("Arbat street, 10"));
        deleteFirstOrder(history);
        deleteFirstOrder(history);

        assertFalse(Screens.print(history).contains("Arbat street"));
        history.finish();
        history = Drawer.open(main, R.id.nav_item_orders_history);
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty).getVisibility());
    }

    @Test
    public void orderOptionsStayOpenWhenTheScreenIsRecreated() throws Exception {
        OrdersHistoryActivity history = openHistoryWithACancelledOrder("+7 999 222-33-47");
        openOrderOptions(history);

        ActivityController<OrdersHistoryActivity> turned = ReflectionHelpers.getField(shadowOf(history), "controller");
        turned.recreate(); // as turning the phone does
        OrderHistoryOptionsDialog options = (OrderHistoryOptionsDialog) turned.get().getSupportFragmentManager()
                .findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG");
        assertTrue(Screens.print("options", options.getDialog().getWindow().getDecorView())
                .contains(history.getString(R.string.order_history_delete_order)));
    }

    /** Logs a client in, places and cancels Tverskaya street 1 to Arbat street 10, and opens the history from the drawer. */
    private static OrdersHistoryActivity openHistoryWithACancelledOrder(String phone) throws Exception {
        StandInSession.logIn(phone);
        OrderManager manager = OrderManager.getInstance();
        manager.getSelection().updateFirstStop(StandInSession.address("Tverskaya street, 1", 55.7575, 37.6130));
        manager.getSelection().setLastStop(StandInSession.address("Arbat street, 10", 55.7520, 37.5930));
        manager.sendOrder().blockingGet();
        manager.requestCancelOrder().blockingAwait();
        manager.clearOrder();
        return Drawer.open(Drawer.openMain(), R.id.nav_item_orders_history);
    }

    /** Taps the first order, then its "more" button. */
    private static OrderHistoryOptionsDialog openOrderOptions(OrdersHistoryActivity history) throws Exception {
        Drawer.firstRow(history.findViewById(R.id.history_recycler)).performClick();
        Screens.settle(2000);
        history.findViewById(R.id.menu_more_options).performClick();
        Screens.settle(300);
        return (OrderHistoryOptionsDialog) history.getSupportFragmentManager()
                .findFragmentByTag("ORDER_HISTORY_OPTIONS_DIALOG_TAG");
    }

    private static void deleteFirstOrder(OrdersHistoryActivity history) throws Exception {
        openOrderOptions(history).getDialog().findViewById(R.id.order_history_delete_order).performClick();
        Screens.settle(2000);
    }

    @Test
    public void saysSoWhenTheHistoryIsEmpty() throws Exception {
        StandInSession.logIn("+7 999 222-33-45");
        OrderCacheManager.getInstance().clearOrders(); // a history left by back forgets its list; one repeated from keeps it
        OrdersHistoryActivity history = Drawer.open(Drawer.openMain(), R.id.nav_item_orders_history);

        TextView empty = history.findViewById(R.id.history_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(history.getString(R.string.activity_address_history_empty_msg), empty.getText().toString());
    }
}
