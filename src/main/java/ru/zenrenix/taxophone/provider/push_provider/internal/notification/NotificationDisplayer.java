/*
 * Turns push data maps into system notifications. Remote messages and locally built type/msg pairs
 * are both posted to the main looper, where showNotification builds the notification, picks an id
 * and vibrates. The type field drives each choice: which key holds the title and body, which
 * channel is used on Android O and later, whether the tap intent gets a unique request code, and
 * whether the id is a fixed slot or a counter value.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.view.activities.load.PushActivity;

public class NotificationDisplayer {

    /**
     * Returns null when the body key is absent, and showNotification treats that as nothing to
     * show. On O and later the sound comes from the channel, while earlier versions set it on the
     * builder.
     */
    private Notification buildNotification(Context context, Map<String, String> data) {
        String body = getBody(data);
        if (body == null) {
            return null;
        }
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createChannel(context, data);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setSound(getSoundUri(context));
        }
        BitmapDrawable largeIcon = (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.ic_launcher);
        Bitmap icon = largeIcon != null ? largeIcon.getBitmap() : null;
        // Priority 1 is NotificationCompat.PRIORITY_HIGH, and auto-cancel removes the notification
        // once it is tapped.
        builder.setLargeIcon(icon)
                .setContentTitle(getTitle(context, data))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(createContentIntent(context, data))
                .setPriority(1)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification_small);
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        return builder.build();
    }

    private Uri getSoundUri(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no raw resource named push_sound exists, which selects the
        // system default notification sound. Otherwise an android.resource URI is built from the
        // resource's package, type and entry names.
        int rawId = resources.getIdentifier("push_sound", "raw", context.getPackageName());
        if (rawId != 0) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                    .authority(resources.getResourcePackageName(rawId))
                    .appendPath(resources.getResourceTypeName(rawId))
                    .appendPath(resources.getResourceEntryName(rawId))
                    .build();
        } else {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
    }

    private void postNotification(Map<String, String> data) {
        Context context = TaxophoneApplication.a();
        // Posting through a Handler on the main looper runs the build and notify steps on the main
        // thread after the current call returns, whatever thread delivered the data.
        new Handler(context.getMainLooper())
                .post(() -> showNotification(context, data));
    }

    private static int generateRequestCode() {
        // Keeps the low 28 bits of the millisecond clock, so the result is never negative. Codes
        // repeat after 2^28 ms, about 74.6 hours, and two news pushes in the same millisecond get
        // the same code.
        return (int) (System.currentTimeMillis() & 0x0FFFFFFF);
    }

    private String getTitle(Context context, Map<String, String> data) {
        // For client_order_message the msg value becomes the title and body holds the text. Any
        // other type, or an empty msg, falls back to the app name.
        if (isOrderMessage(data)) {
            String msg = data.get("msg");
            if (!TextUtils.isEmpty(msg)) return msg;
        }
        return context.getString(R.string.app_name);
    }

    private String getBody(Map<String, String> data) {
        // Example: showMessage("client_order_message", "x") sets only msg, so the body key is
        // missing, this returns null, and no notification appears.
        return data.get(isOrderMessage(data) ? "body" : "msg");
    }

    private PendingIntent createContentIntent(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, PushActivity.class);
        // The copy is a HashMap so the Serializable overload of putExtra applies, and PushActivity
        // receives it under the push_extra key.
        intent.putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(data));

        // News pushes get a distinct request code so each one keeps its own extras
        int requestCode = isNews(data) ? generateRequestCode() : 0;
        // FLAG_CANCEL_CURRENT cancels an existing PendingIntent with the same request code before
        // making this one. Every non-news push uses code 0, so each one replaces the previous
        // non-news tap intent.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private boolean isOrderMessage(Map<String, String> data) {
        String type = data.get("type");
        return TextUtils.equals(type, "client_order_message");
    }

    private boolean isNews(Map<String, String> data) {
        String type = data.get("type");
        return TextUtils.equals(type, "client_news");
    }

    private String createChannel(Context context, Map<String, String> data) {
        String id;
        String name;
        String description;

        String type = data.get("type");

        // Only client_news and referralCode use the news channel, while the listed order types,
        // any unknown type and a missing type all share the order channel.
        if (type != null)
            switch (type) {
                case "client_news":
                case "referralCode":
                    id = "NEWS_CHANNEL_ID";
                    name = context.getString(R.string.push_provider_channel_name_news);
                    description = context.getString(R.string.push_provider_channel_desc_news);
                    break;
                case "orderState":
                case "networkState":
                case "needAuth":
                default:
                    id = "ORDER_CHANNEL_ID";
                    name = context.getString(R.string.push_provider_channel_name_orders);
                    description = context.getString(R.string.push_provider_channel_desc_orders);
                    break;
            }
        else {
            id = "ORDER_CHANNEL_ID";
            name = context.getString(R.string.push_provider_channel_name_orders);
            description = context.getString(R.string.push_provider_channel_desc_orders);
        }
        // Creating a channel whose id already exists does not change its importance or sound, so
        // the sound from getSoundUri is fixed when each channel is first created.
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        channel.setSound(getSoundUri(context), audioAttributes);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
        return id;
    }

    private void handleOrderFinished(Map<String, String> data) {
        String type = data.get("type");
        // Both conditions must hold: a finished state on any type other than orderState does not
        // reload clients.
        boolean isOrderState = "orderState".equals(type);
        boolean isFinished = "finished".equals(data.get("state"));

        if (isOrderState && isFinished) {
            ClientRepository.getInstance().reloadClients();
        }
    }

    private static class NotificationIdCounter {

        /**
         * Starts at 2 and incrementAndGet returns the new value, so the first counted id is 3,
         * then 4, and so on. The atomic keeps ids distinct across threads.
         */
        private static final AtomicInteger counter = new AtomicInteger(2);

        private static int next() {
            return counter.incrementAndGet();
        }
    }

    // Ids 0 and 1 are reserved so order and network notifications replace their previous one
    private static int getNotificationId(Map<String, String> data) {
        String type = data.get("type");

        // orderState and client_order_message share slot 0, so a push of either type replaces the
        // last one of the other type as well.
        if (type != null && (type.equals("orderState") || type.equals("client_order_message"))) {
            return 0;
        }
        if (type != null && type.equals("networkState")) {
            return 1;
        }
        return NotificationIdCounter.next();
    }

    private void showNotification(Context context, Map<String, String> data) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = buildNotification(context, data);
        // The one-second vibration happens only after a notification was actually posted.
        if (notification != null && manager != null) {
            manager.notify(getNotificationId(data), notification);

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(1000);
            }
        }
    }

    void cancelAll() {
        NotificationManager manager = (NotificationManager)
                TaxophoneApplication.a().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }

    void showRemoteMessage(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // The client reload check runs before posting, whether or not a notification is built
        // later.
        handleOrderFinished(data);
        postNotification(data);
    }

    void showMessage(String type, String msg) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("msg", msg);

        postNotification(data);
    }
}
