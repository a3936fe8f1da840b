/*
 * Sends the chosen language and the build flavor to the server, with the body
 * {"options":{"language":code}}, wrapped in a Completable. The body and flavor are captured when
 * sendLocale is called, but the network call runs only on subscription. A failed or empty
 * response, or a non-zero code, ends it with an IOException.
 */
package ru.zenrenix.taxophone.provider.locale.data;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import io.reactivex.Completable;

import java.io.IOException;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.locale.language.LanguageOption;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class LocaleApi {

    public static Completable sendLocale(LanguageOption info) {
        final String flavor = AppDataProvider.getInstance().getBuildFlavor();
        final JsonObject body = buildRequestBody(info);
        // Nothing is sent until subscription, and each subscription sends again.
        Completable completable = Completable.fromAction(() -> executeSend(flavor, body));
        return completable;
    }

    private static void executeSend(String flavor, JsonObject body) throws Exception {
        postLocale(flavor, body);
    }

    private static JsonObject buildRequestBody(LanguageOption info) {
        JsonObject settings = new JsonObject();
        settings.add("language", new JsonPrimitive(info.getLanguage()));

        JsonObject body = new JsonObject();
        body.add("options", settings);
        return body;
    }

    private static void postLocale(String flavor, JsonObject body) throws IOException {
        TaxophoneApiClient apiClient = TaxophoneApiClient.getInstance();
        Response<JsonObject> response = apiClient.setOptions(flavor, body);

        // A null Retrofit response or a non-2xx status fails without reading the body.
        if (response == null || !response.isSuccessful()) throw new IOException();
        JsonObject result = response.body();
        try {
            if (result == null) throw new IOException();
            // Any code other than 0 means the server rejected the options
            int code = result.get("code").getAsInt();
            if (code != 0) throw new IOException();
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
            throw new IOException();
        }
    }

}
