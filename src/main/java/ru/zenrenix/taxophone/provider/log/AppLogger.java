/*
 * Debug logging gate for the app. Every log method returns early unless the logging preference is
 * on, then writes to the Android log with a tag taken from the path, the tag argument or the
 * caller class. It also installs the global RxJava error handler, which routes undelivered errors
 * either to this logger or to analytics.
 */
package ru.zenrenix.taxophone.provider.log;

import android.util.Log;

import okhttp3.Request;

import okio.Buffer;

import com.google.gson.JsonObject;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.log.prefs.LoggingPrefs;

public class AppLogger {

    private static AppLogger sInstance;

    public static AppLogger getInstance() {
        if (sInstance == null) {
            sInstance = new AppLogger();
        }

        return sInstance;
    }

    /**
     * Returns the list size as text, or "null" for a null list, for use inside log messages.
     */
    public String sizeOf(List<?> target) {
        if (target == null) {
            return "null";
        }

        return String.valueOf(target.size());
    }

    public void logRequest(Request request, String path) {
        if (!isEnabled() || request == null) {
            return;
        }

        // The logged line is the request line, then the body as UTF-8, then the headers, joined by
        // " | ".
        String requestString = request.toString();

        if (request.body() != null) {
            // The body is written into a fresh buffer and read back as text. If writing throws
            // IOException, only the body part is skipped and the rest is still logged.
            try {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                requestString += " | " + buffer.readUtf8();
            } catch (IOException ignored) {
            }
        }

        if (request.headers() != null) {
            requestString += " | Headers: " + request.headers().toString();
        }

        // path must be non-null because it becomes the upper-cased log tag.
        Log.d(path.toUpperCase(), requestString);
    }

    public void logMessage(Class<?> caller, String message) {
        if (!isEnabled()) {
            return;
        }

        Log.d(caller.getSimpleName(), message);
    }

    public void logTaggedMessage(Class<?> caller, String tag, String message) {
        if (!isEnabled()) {
            return;
        }

        Log.d(tag.toUpperCase(), caller.getSimpleName() + ": " + message);
    }

    public void logException(Throwable exception) {
        if (!isEnabled()) {
            return;
        }

        // Wrapping the error in a new exception makes the printed trace show where logging was
        // called, with the original as its cause.
        new Exception("Отловленная ошибка", exception).printStackTrace();
    }

    public void logResponse(Response<JsonObject> response, String path) {
        if (!isEnabled() || response == null) {
            return;
        }

        String responseString = response.toString();

        if (response.body() != null) {
            responseString += " | " + String.valueOf(response.body());
        }

        Log.d(path.toUpperCase(), responseString);
    }

    public void setEnabled(boolean enabled) {
        LoggingPrefs.setLoggingEnabled(enabled);
    }

    public void subscribeErrors() {
        if (isEnabled()) {
            // The handler is chosen at the time this runs. Calling setEnabled later has no effect
            // on it until subscribeErrors is called again.
            RxJavaPlugins.setErrorHandler((Consumer<Throwable>) this::logException);
        } else {
            RxJavaPlugins.setErrorHandler((Consumer<Throwable>) AnalyticsManager.getInstance()::logErrorEvent);
        }
    }

    public boolean isEnabled() {
        return LoggingPrefs.isLoggingEnabled();
    }
}
