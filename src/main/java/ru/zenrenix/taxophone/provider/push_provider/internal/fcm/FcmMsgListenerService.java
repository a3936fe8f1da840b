/*
 * Firebase messaging entry point: each incoming message goes through forwardMessage to the
 * PushProvider singleton. A refreshed token is only stored in PushPreferences, and
 * FcmTokenUploader reads it from there when upload is called.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.push_provider.internal.PushPreferences;

public class FcmMsgListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage mt) {
        forwardMessage(mt);
    }

    public void forwardMessage(RemoteMessage mt) {
        PushProvider
                .getInstance()
                .onMessageReceived(mt);
    }

    @Override
    public void onNewToken(String token) {
        PushPreferences.setPushToken(token);
    }
}
