/*
 * Public facade over NotificationDisplayer: remote pushes are shown only while PushProvider
 * reports that pushes are available. Local messages from showMessage and calls to cancelAll pass
 * through without that check.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.notification;

import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.taxophone.provider.push_provider.PushProvider;

public class PushNotifier {

    private NotificationDisplayer notifier;

    public PushNotifier() {
        notifier = new NotificationDisplayer();
    }

    public void cancelAll() {
        notifier.cancelAll();
    }

    public void show(RemoteMessage mt) {
        if (PushProvider.getInstance().isPushAvailable()) {
            notifier.showRemoteMessage(mt);
        }
    }

    public void showMessage(String type, String msg) {
        notifier.showMessage(type, msg);
    }
}
