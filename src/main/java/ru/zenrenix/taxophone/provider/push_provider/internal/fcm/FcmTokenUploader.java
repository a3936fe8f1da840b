/*
 * Registers the device for pushes. upload reads the stored FCM token and the auth token, and it
 * stops with a log entry if either is missing. Otherwise it builds a JSON payload of platform,
 * tokens, version name and sender id, and passes that payload to PushRegistrar.registerDevice.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.push.PushRegistrar;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.push_provider.internal.PushPreferences;

class FcmTokenUploader {

    private void sendToken(Context context, String token) {
        JsonObject json = buildPayload(context, token);
        PushRegistrar.getInstance().registerDevice(json);
    }

    private JsonObject buildPayload(Context context, String token) {
        JsonObject json = new JsonObject();
        json.addProperty("platform", "android");
        json.addProperty("push_token", token);
        // device_id is filled from the auth token, which is the same value upload checks before
        // sending.
        json.addProperty("device_id", AuthManager.getInstance().getAuthToken());
        json.addProperty("release", AppDataProvider.getInstance().getVersionName());
        // app_key is the gcm_defaultSenderId string resource, read through the context passed in
        // from upload.
        json.addProperty("app_key", context.getString(R.string.gcm_defaultSenderId));
        return json;
    }

    void upload() {
        Context context = TaxophoneApplication.a();

        String pushToken = PushPreferences.getPushToken();
        String authToken = AuthManager.getInstance().getAuthToken();

        // TextUtils.isEmpty treats null and an empty string alike, so a token that was never
        // stored ends the upload here just as a blank one does.
        if (TextUtils.isEmpty(pushToken) || TextUtils.isEmpty(authToken)) {
            AppLogger.getInstance().logMessage(FcmTokenUploader.class, "Нет токена авторизации или FCM для регистрации на пуши");
            return;
        }

        sendToken(context, pushToken);
    }
}
