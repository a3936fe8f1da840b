/*
 * Fetches the service group for a key taken from the app's string resources and parses it into a
 * Customization. Each step logs any exception it catches and turns every failure into a bare
 * IOException. The network call blocks, and ensureLoaded runs it inside Maybe.fromCallable.
 */
package ru.zenrenix.taxophone.provider.virtualservices.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.account.model.Customization;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.account.model.Label;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class VirtualServicesLoader {

    /**
     * A null response, a null body or an unsuccessful status also ends in IOException. Only a
     * thrown exception is logged.
     */
    private static JsonElement fetchServices(Label servicesMarker) throws IOException {

        Response<JsonObject> response;

        try {
            response = TaxophoneApiClient.getInstance().fetchVtmGroup(servicesMarker.getText());

            if ((response != null) && (response.body() != null) && response.isSuccessful()) {
                return response.body();
            }

        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }

        throw new IOException();
    }

    /**
     * Expects the shape {"data":{"group":{...}}}; a missing level is caught and rethrown as
     * IOException. Gson builds GeoObject with the custom deserializer and skips final, transient
     * and static fields.
     */
    private static Customization parseServices(JsonElement response) throws IOException {

        try {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(GeoObject.class, new VirtualServicesDeserializer())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

            if (response != null) {
                return gson.fromJson(response.getAsJsonObject()
                        .getAsJsonObject("data")
                        .getAsJsonObject("group"), Customization.class);
            }

        } catch (Exception exc) {
            AppLogger.getInstance().logException(exc);
        }

        throw new IOException();
    }

    public static Customization loadServices() throws IOException {

        // The Label only carries the resource string as the text used for the request.
        Label servicesMarker = new Label();

        servicesMarker.setText(TaxophoneApplication.getInstance().getString(R.string.virtual_services_list_key));

        JsonElement response = fetchServices(servicesMarker);

        return parseServices(response);
    }
}
