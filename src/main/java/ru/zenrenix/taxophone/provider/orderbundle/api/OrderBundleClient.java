/*
 * Provides static helpers for two bundle lookups: the list of bundle work types and the vehicle
 * availability for the bundle being built. Both call TaxophoneApiClient synchronously and turn a
 * failed HTTP status, a missing body or a non-zero top-level code into IOException. They then map
 * the data object with a Gson that skips final, transient and static fields.
 */
package ru.zenrenix.taxophone.provider.orderbundle.api;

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
import ru.zenrenix.taxophone.provider.driver.model.AvailabilityResponse;
import ru.zenrenix.taxophone.provider.driver.model.NearestAvailability;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;

/*
* Класс для создания и обработки http запросов по пакетам заказов
* */
public class OrderBundleClient {

	/**
	 * Returns the data.order_bundle_types array parsed as an ArrayList of WorkType.
	 */
	public static List<WorkType> fetchBundleTypes(String protocol, String host) throws JsonParseException, IllegalStateException, IOException {
		Response<JsonObject> response =
				TaxophoneApiClient.getInstance().fetchOrderBundleTypes(protocol, host);

		if (response == null || !response.isSuccessful()) throw new IOException("response == null or unsuccessful");

		JsonObject body = response.body();
		if (body == null) throw new IOException("response == null");

		int serverCode = body.get("code").getAsInt();

		if (serverCode != 0) {
			throw new IOException("response == null or unsuccessful");
		}

		JsonArray data = body.get("data").getAsJsonObject().get("order_bundle_types")
				.getAsJsonArray();

		Gson gson = new GsonBuilder()
				.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
						Modifier.STATIC)
				.create();
		Type type = new TypeToken<ArrayList<WorkType>>() {}.getType();

		return gson.fromJson(data, type);
	}

	/**
	 * The body comes from RequestUtils.buildRequest, so a missing work type, draft order, stop
	 * list or time zone throws IllegalStateException before any call. The data object is parsed as
	 * AvailabilityResponse and wrapped in a NearestAvailability.
	 */
	public static NearestAvailability fetchOrderBundleInfo(String protocol,
														   String host) throws JsonParseException, IllegalStateException, IOException {
		JsonObject json = RequestUtils.buildRequest();

		Response<JsonObject> response =
				TaxophoneApiClient.getInstance().fetchCarsForOrderBundle(protocol, host, json);

		if (response == null || !response.isSuccessful()) throw new IOException("response == null or unsuccessful");

		JsonObject body = response.body();
		if (body == null) throw new IOException("response == null");

		int serverCode = body.get("code").getAsInt();

		if (serverCode != 0) {
			throw new IOException("response == null or unsuccessful");
		}

		JsonObject data = body.get("data").getAsJsonObject();
		Gson gson = new GsonBuilder()
				.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
						Modifier.STATIC)
				.create();
		Type type = new TypeToken<AvailabilityResponse>() {}.getType();
		AvailabilityResponse crewForOrder = gson.fromJson(data, type);
		return new NearestAvailability(crewForOrder);
	}
}
