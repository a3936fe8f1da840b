/*
 * Wraps the order bundle endpoints of TaxophoneApiClient. Each public method makes one synchronous
 * call, requires a non-null response body and reads its top-level "code" field. It then maps the
 * JSON into model objects with a Gson set to skip final, transient and static fields. Server and
 * parsing failures surface as IOException, while missing request input raises
 * IllegalStateException before any call. The bundle id comes from OrderDataManager and the driver
 * token from AuthManager.
 */
package ru.zenrenix.taxophone.provider.orderbundle.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderRequests;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderStatusFetcher;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundleIdResponse;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundleDraft;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundlesResponse;
import ru.zenrenix.taxophone.provider.driver.model.BaseResponse;
import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.provider.driver.model.OrdersResponse;
import ru.zenrenix.taxophone.provider.orderbundle.OrderBundleDto;

public class OrderApi {
	/**
	 * Returns the bundle history from data.order_bundles, turning each non-null OrderBundleDto
	 * into the orderbundle package's OrderBundle. That type is fully qualified because the driver
	 * model OrderBundle is imported; any code other than 0 fails the call.
	 */
	public List<ru.zenrenix.taxophone.provider.orderbundle.OrderBundle> fetchOrderBundles(int count,
														  String protocol,
														  String host) throws JsonParseException, IOException {
		Response<JsonObject> response =
				TaxophoneApiClient.getInstance().fetchOrderBundlesHistory(count, protocol, host);

		if (response == null || response.body() == null) {
			throw new IOException("request body = null");
		}
		JsonObject bundles = response.body();

		int serverCode = bundles.get("code").getAsInt();

		if (serverCode != 0) throw new IOException("unsuccessful request");

		try {
			JsonArray history = bundles.get("data").getAsJsonObject().get("order_bundles")
					.getAsJsonArray();

			// Naming FINAL here replaces Gson's default exclusions, so final fields in the models
			// are never filled; transient and static stay excluded as by default.
			Gson gson = new GsonBuilder()
					.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
							Modifier.STATIC)
					.create();
			Type type = new TypeToken<ArrayList<OrderBundleDto>>() {}.getType();

			List<OrderBundleDto> items = gson.fromJson(history, type);
			if (items == null) throw new IOException("request = null");

			List<ru.zenrenix.taxophone.provider.orderbundle.OrderBundle> routes = new ArrayList<>();

			for (OrderBundleDto o : items) {
				if (o != null) routes.add(new ru.zenrenix.taxophone.provider.orderbundle.OrderBundle(o));
			}

			return routes;
		} catch (JsonSyntaxException e) {
			AppLogger.getInstance().logException(e);
		}

		// Reached only after a JsonSyntaxException was logged, since every other path through the
		// try returns or throws.
		throw new IOException("request body = null");
	}

	/**
	 * Maps the whole response object, code included, onto OrdersResponse and returns its orders; a
	 * null mapping result falls through to the final IOException.
	 */
	public List<Order> fetchOrderItems(long mainId,
									   String protocol,
									   String host) throws JsonParseException, IOException {
		Response<JsonObject> response =
				TaxophoneApiClient.getInstance().fetchOrdersByBundle(mainId, protocol, host);

		if (response == null || response.body() == null) {
			throw new IOException("request body = null");
		}
		JsonObject routes = response.body();

		int serverCode = routes.get("code").getAsInt();

		if (serverCode != 0) throw new IOException("unsuccessful request");

		try {
			Gson gson = new GsonBuilder()
					.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
							Modifier.STATIC)
					.create();

			OrdersResponse ordersResponse = gson.fromJson(routes, OrdersResponse.class);

			if (ordersResponse != null) return ordersResponse.getOrders();
		} catch (JsonSyntaxException e) {
			AppLogger.getInstance().logException(e);
		}

		throw new IOException("request body = null");
	}

	/**
	 * Code 0 yields the parsed OrderBundleIdResponse, codes 123 and 124 each throw an IOException
	 * with their own message, and every other code throws "unsuccessful request".
	 */
	public OrderBundleIdResponse createOrder(String userInfo,
											 DraftOrder draftOrder) throws JsonParseException, IllegalStateException, IOException {
		// Null means the serialized draft could not be parsed back, and it is reported before any
		// request is sent.
		JsonObject body = buildOrderParams(draftOrder);
		if (body == null) {
			throw new IllegalStateException("Error creating request params");
		}

		Response<JsonObject> response =
				TaxophoneApiClient.getInstance().createOrderBundle(userInfo, body);

		if (response == null || response.body() == null) {
			throw new IOException("request body = null");
		}
		JsonObject data = response.body();
		int serverCode = data.get("code").getAsInt();

		if (serverCode == 0) {
			try {
				Gson gson = new GsonBuilder()
						.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
								Modifier.STATIC)
						.create();

				return gson
						.fromJson(data, OrderBundleIdResponse.class);
			} catch (JsonSyntaxException e) {
				AppLogger.getInstance().logException(e);
			}

			throw new IOException("response parsing error");
		} else if (serverCode == 123) {
			throw new IOException("special transport restricted");
		} else if (serverCode == 124) {
			throw new IOException("special transport unavailable");
		}

		throw new IOException("unsuccessful request");
	}

	/**
	 * Posts the order id to the client-driver connection endpoint with the stored driver token. It
	 * returns normally only for code 0, and any other code throws RequestFailedException. A
	 * missing token, missing body or unreadable code ends in a bare IOException.
	 */
	public void sendOrderItemStatus(Order order) throws IOException, OrderRequests.RequestFailedException {
		String driverToken = AuthManager.getInstance().getAuthToken();
		if (driverToken == null || driverToken.isEmpty()) {
			AppLogger.getInstance().logMessage(OrderStatusFetcher.class,
					"Не удается выполнить запрос соеденения с водителем, отсутсвуют необходимые параметры");
			throw new IOException();
		}

		JsonObject body = buildOrderIdParams(order.getId());
		Response<JsonObject> response =
				TaxophoneApiClient.getInstance().connectClientAndDriver(driverToken, body);
		if (response != null && response.body() != null) {
			JsonObject result = response.body();
			try {
				if (result.get("code").getAsInt() != 0) throw new OrderRequests.RequestFailedException();
				return;
			} catch (JsonParseException | IllegalStateException e) {
				// Errors from reading the code are only logged, and control then drops to the
				// IOException below.
				AppLogger.getInstance().logException(e);
			}
		} else {
			AppLogger.getInstance().logMessage(OrderStatusFetcher.class,
					"Не удается выполнить запрос соеденения с водителем, response или response.body null");
		}
		throw new IOException();
	}

	/**
	 * Sends the current bundle id to the cancel endpoint and returns true only when the code is 0
	 * and the parsed BaseResponse reports success; a non-zero code gives false, not an exception.
	 */
	public boolean checkBundleActive(String protocol,
									 String host) throws JsonParseException, IllegalStateException, IOException {
		JsonObject body = buildBundleIdParams();
		// No network call is made without a positive bundle id.
		if (body == null) throw new IllegalStateException("incorrect bundle id");
		Response<JsonObject> response =
				TaxophoneApiClient.getInstance().cancelOrderBundle(protocol, host, body);

		if (response == null || response.body() == null) {
			throw new IOException("request body = null");
		}

		JsonObject data = response.body();
		int serverCode = data.get("code").getAsInt();

		if (serverCode != 0) return false;
		else {
			Gson gson = new GsonBuilder()
					.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
							Modifier.STATIC)
					.create();
			BaseResponse resp = gson.fromJson(data, BaseResponse.class);

			return resp != null && resp.isSuccess();
		}
	}

	/**
	 * Returns the current bundles as driver model OrderBundle objects; unlike the history call, a
	 * JsonSyntaxException here is rethrown at once as "incorrect response".
	 */
	public List<OrderBundle> fetchOrderGroups(String protocol,
											  String host) throws JsonParseException, IOException {
		Response<JsonObject> response =
				TaxophoneApiClient.getInstance().fetchOrderBundles(protocol, host);
		if (response == null || response.body() == null) {
			throw new IOException("request body = null");
		}
		JsonObject ordersObject = response.body();

		int serverCode = ordersObject.get("code").getAsInt();

		if (serverCode != 0) throw new IOException("unsuccessful request");

		try {
			Gson gson = new GsonBuilder()
					.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT,
							Modifier.STATIC)
					.create();

			OrderBundlesResponse bundlesResponse = gson.fromJson(ordersObject, OrderBundlesResponse.class);
			if (bundlesResponse != null) return bundlesResponse.getOrderBundles();
		} catch (JsonSyntaxException e) {
			AppLogger.getInstance().logException(e);
			throw new IOException("incorrect response");
		}

		throw new IOException("request body = null");
	}

	/**
	 * Serializes an OrderBundleDraft with a default Gson, which, unlike the parsing instances,
	 * keeps final fields. It parses the text back into a JsonObject and returns null if that parse
	 * fails.
	 */
	private JsonObject buildOrderParams(DraftOrder order) {
		OrderBundleDraft request = new OrderBundleDraft(order);
		Gson gson = new Gson();
		String orderRequestBody = gson.toJson(request);
		try {
			return (JsonObject) new JsonParser().parse(orderRequestBody);
		} catch (JsonParseException e) {
			AppLogger.getInstance().logException(e);
			return null;
		}
	}

	private JsonObject buildOrderIdParams(long orderId) {
		try {
			JsonObject idObject = new JsonObject();
			idObject.addProperty("order_id", orderId);

			return idObject;
		} catch (JsonSyntaxException e1) {
			AppLogger.getInstance().logException(e1);
		}
		return null;
	}

	/**
	 * Reads the bundle id from OrderDataManager and returns null for zero or negative ids, so an
	 * id of 0 makes checkBundleActive throw.
	 */
	private JsonObject buildBundleIdParams() {
		long bundleId = OrderDataManager.getInstance().getBundleId();
		if (bundleId <= 0) return null;
		JsonObject idObject = new JsonObject();
		idObject.addProperty("order_bundle_id", bundleId);
		return idObject;
	}
}
