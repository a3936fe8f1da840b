/*
 * Fetches cancel reasons from the server and maps the JSON reply into CancelReason objects. A
 * missing, unsuccessful or bodiless reply, or a nonzero code, ends in an IOException, so callers
 * get either a list or an exception.
 */
package ru.zenrenix.taxophone.provider.cancelreasons.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.cancelreasons.model.CancelReason;

public class CancelReasonLoader {
  public static List<CancelReason> fetchCancelReasons(String authToken)
      throws JsonParseException, IllegalStateException, IOException {
    Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchOrderCancelReasons(authToken);
    if (response != null && response.isSuccessful()) {
      JsonObject body = response.body();
      if (body == null) {
        throw new IOException();
      }

      // A successful HTTP status is not enough: the body's code must be 0, and the reasons are
      // read from data.order_cancel_reasons.
      int code = body.get("code").getAsInt();
      if (code == 0) {
        JsonObject data = body.get("data").getAsJsonObject();
        JsonArray cancelReasons = data.get("order_cancel_reasons").getAsJsonArray();
        // Fields marked final, transient or static are skipped when each array element is mapped.
        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        Type type = new TypeToken<ArrayList<CancelReason>>() {
        }.getType();
        return gson.fromJson(cancelReasons, type);
      }
    }
    // Reached for a null or unsuccessful response and for any nonzero code.
    throw new IOException();
  }
}
