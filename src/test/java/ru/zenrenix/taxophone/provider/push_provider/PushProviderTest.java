package ru.zenrenix.taxophone.provider.push_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.provider.auth.AuthPreferences;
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
    public void orderStateMessageShowsNotificationOpeningPushActivity() {
        NotificationManager manager = deliver(orderStateMessage());

        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("ORDER_CHANNEL_ID", notification.getChannelId());
        assertEquals("The car is on its way", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("ru.zenrenix.taxophone.view.activities.load.PushActivity", tap.getComponent().getClassName());
        Map<?, ?> extra = (Map<?, ?>) tap.getSerializableExtra("ru.zenrenix.taxophone.push_extra");
        assertEquals("42", extra.get("order_id"));
    }

    @Test
    public void nothingIsShownWhenPushIsSwitchedOff() {
        PushProvider.getInstance().setPushAvailable(false);

        NotificationManager manager = deliver(orderStateMessage());

        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenIsRegisteredAtPushServer() {
        StandInServer server = StandInServer.start();
        server.reset();
        Robolectric.buildService(FcmMsgListenerService.class).create().get().onNewToken("fcm-token-1");
        AuthPreferences.setAuthToken("auth-token-1");

        PushProvider.getInstance().subscribe();

        assertTrue(server.pushRegistrations().get("auth-token-1").contains("fcm-token-1"));
    }
}
