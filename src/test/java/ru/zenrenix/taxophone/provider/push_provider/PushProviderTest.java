package ru.zenrenix.taxophone.provider.push_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.push_provider.internal.fcm.FcmMsgListenerService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushProviderTest {

    private static RemoteMessage orderStateMessage() {
        return new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "orderState")
                .addData("order_id", "42")
                .addData("state", "crew_assigned")
                .addData("msg", "The car is on its way")
                .build();
    }

    private static NotificationManager deliver(RemoteMessage message) {
        FcmMsgListenerService service = Robolectric.buildService(FcmMsgListenerService.class).create().get();
        service.onMessageReceived(message);
        shadowOf(Looper.getMainLooper()).idle();
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void switchedOffShowsNothingAndUnknownTypeGoesToOrderChannel() {
        PushProvider.getInstance().setPushAvailable(false);
        NotificationManager manager = deliver(orderStateMessage());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        PushProvider.getInstance().setPushAvailable(true);
        deliver(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "promo")
                .addData("msg", "Spring discounts")
                .build());
        deliver(orderStateMessage());

        assertEquals(2, shadowOf(manager).size());
        Notification unknown = shadowOf(manager).getNotification(3);
        assertEquals("ORDER_CHANNEL_ID", unknown.getChannelId());
        assertEquals("Taxophone", shadowOf(unknown).getContentTitle().toString());
        assertEquals("Spring discounts", shadowOf(unknown).getContentText().toString());
    }

    @Test
    public void newTokenReachesPushServerWhenClientLogsIn() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        Robolectric.buildService(FcmMsgListenerService.class).create().get().onNewToken("fcm-token-1");

        StandInSession.start(server, "+7 (900) 555-43-21");

        String registration = server.pushRegistrations().get(AuthManager.getInstance().getAuthToken());
        assertTrue(registration.contains("\"push_token\":\"fcm-token-1\""));
    }
}
