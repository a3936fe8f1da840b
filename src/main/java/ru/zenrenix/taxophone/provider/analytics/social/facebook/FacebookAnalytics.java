/*
 * Holds one shared Facebook AppEventsLogger for order events. initLogger creates it only when the
 * Facebook app id resource is non-empty and the SDK is already initialized. Each log call checks
 * both conditions and silently drops the event when either fails.
 */
package ru.zenrenix.taxophone.provider.analytics.social.facebook;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class FacebookAnalytics {
    private static AppEventsLogger logger;

    public static void initLogger() {
        String facebookApp = TaxophoneApplication.getInstance().getString(R.string.facebook_app_id);
        if (TextUtils.isEmpty(facebookApp)) {
            return;
        }

        // The SDK is not initialized here. If it is not ready yet, logger stays null and no events
        // are sent until a later initLogger call succeeds.
        if (FacebookSdk.isInitialized()) {
            logger = AppEventsLogger.newLogger(TaxophoneApplication.getInstance());
        }
    }

    public static void logOrderStateChanged(String value) {
        Bundle params = new Bundle();
        // The state string is stored under the order_state key of the event.
        params.putString("order_state", value);
        logEventWithParams("OrderProcessing_State_Changed", params);
    }

    private static void logEventWithParams(String event, Bundle params) {
        if (FacebookSdk.isInitialized() && logger != null) {
            logger.logEvent(event, params);
        }
    }

    public static void logOrderCreate() {
        logEvent("Order_Create");
    }

    private static void logEvent(String event) {
        if (FacebookSdk.isInitialized() && logger != null) {
            logger.logEvent(event);
        }
    }
}
