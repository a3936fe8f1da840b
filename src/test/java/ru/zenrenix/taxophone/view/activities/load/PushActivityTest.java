package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {

    @Test
    public void orderStatePushShowsNotificationWhoseTapOpensTheOrder() throws Exception {
        StandInServer server = StandInSession.logIn("+7 (900) 555-12-34");
        Application app = RuntimeEnvironment.getApplication();
        OrderManager orders = OrderManager.getInstance();
        orders.getSelection().updateFirstStop(StandInSession.address("Tverskaya street, 1", 55.7575, 37.6130));
        orders.getSelection().setLastStop(StandInSession.address("Arbat street, 10", 55.7520, 37.5930));
        String orderId = String.valueOf(orders.sendOrder().blockingGet().getOrderId());

        FcmMsgListenerService service = Robolectric.buildService(FcmMsgListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "orderState")
                .addData("order_id", orderId)
                .addData("state", "crew_assigned")
                .addData("msg", "The car is on its way")
                .build());
        Screens.settle(0);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("ORDER_CHANNEL_ID", notification.getChannelId());
        assertEquals("The car is on its way", shadowOf(notification).getContentText().toString());

        notification.contentIntent.send();
        Intent push = Screens.awaitNextStarted();
        assertEquals(PushActivity.class.getName(), push.getComponent().getClassName());
        Screens.open(push);
        Intent main = Screens.awaitNextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Screens.open(main);
        assertEquals(SelectCrewActivity.class.getName(), Screens.awaitNextStarted().getComponent().getClassName());
    }
}
