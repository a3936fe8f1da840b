/*
 * Synchronous helpers and deferred Singles that turn a location into a TimeZoneInfo, plus the
 * server-time request. Each lookup takes the first stop of a bundle, order, route or selected
 * draft, asks the geoservice about that coordinate, and reads timezone and utc_offset from the
 * reply. When a piece is missing, it falls back to TimeZoneManager.getCurrentTimeZone, which is
 * itself built from getServerTimeZone, so the two classes call into each other. A reply that
 * cannot be read yields null.
 */
package ru.zenrenix.taxophone.provider.timezone.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.reactivex.Single;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceClient;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.orderbundle.OrderBundle;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;

public class TimeZoneLoader {

    /**
     * Blocking network call. A null response or body is logged and returned as null, which
     * getTimeZoneFromGeoJson turns into the fallback zone.
     */
    private static JsonObject fetchGeocode(double latitude, double longitude) {
        JsonObject geoJson;

        Response<JsonObject> response = TMGeoserviceClient.getInstance()
                .fetchTimezoneByCoords(latitude, longitude);

        if (response != null && response.body() != null) {
            geoJson = response.body();
        } else {
            AppLogger.getInstance().logTaggedMessage(TimeZoneLoader.class, "geocoder_api", "response или response.body = null");
            geoJson = null;
        }

        return geoJson;
    }

    private static TimeZoneInfo getTimeZoneFromGeoJson(JsonObject geoJson) {
        try {
            if (geoJson == null) {
                return TimeZoneManager.getInstance().getCurrentTimeZone();
            }

            JsonObject result = geoJson;
            String timeZoneID = result.get("timezone").getAsString();
            int offsetMinutes = result.get("utc_offset").getAsInt();

            return new TimeZoneInfo(timeZoneID, offsetMinutes);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }

        return null;
    }

    /*
        Геокодирование часового пояса начального адреса заказа
     */
    public static Single<TimeZoneInfo> getOrderTimeZone(OrderBundle orderBundle) {
        // The callable runs only on subscription, on the subscribing thread unless subscribeOn
        // moves it, so the geocoder request blocks that thread.
        return Single
                .fromCallable(() -> getTimeZoneFromBundle(orderBundle));
    }

    public static Date fetchServerTime() throws TimeZoneManager.TimeZoneException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance()
                .fetchServerTime();

        if (response == null || !response.isSuccessful()) {
            throw new TimeZoneManager.TimeZoneException();
        }

        try {
            JsonObject body = response.body();

            if (body == null) {
                throw new TimeZoneManager.TimeZoneException();
            }

            // Only code 0 returns a date. Any other code leaves the switch and reaches the final
            // throw.
            switch(body.get("code").getAsInt()) {
                case 0:
                    JsonObject timeData = body.get("data").getAsJsonObject();
                    String timeStr = timeData.get("server_time").getAsString();
                    // The string is fourteen digits, year through seconds, with no zone marker.
                    // SimpleDateFormat reads it in the device's default time zone, and Locale.US
                    // keeps parsing independent of the device locale.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    return dateFormat.parse(timeStr);
            }
        } catch (JsonParseException | IllegalStateException | ParseException e) {
            AppLogger.getInstance().logException(e);
        }

        throw new TimeZoneManager.TimeZoneException();
    }

    /**
     * A null order or first stop gives the fallback zone without a network call.
     */
    public static TimeZoneInfo getTimeZoneFromOrder(Order order) {
        if (order == null) {
            return TimeZoneManager.getInstance().getCurrentTimeZone();
        }

        OrderAddress firstStop = order.getFirstStop();

        if (firstStop == null) {
            return TimeZoneManager.getInstance().getCurrentTimeZone();
        }

        double lat = firstStop.getLatitude();
        double lng = firstStop.getLongitude();

        return getTimeZoneFromGeoJson(fetchGeocode(lat, lng));
    }

    /**
     * Works like getTimeZoneFromOrder for a driver route, using addresses.get(0). A null route, a
     * null or empty list, or a null first element gives the fallback zone.
     */
    public static TimeZoneInfo getTimeZoneFromAddresses(ru.zenrenix.taxophone.provider.driver.model.OrderBundle route) {
        if (route == null) {
            return TimeZoneManager.getInstance().getCurrentTimeZone();
        }

        List<OrderAddress> addresses = route.getAddresses();

        if (addresses == null || addresses.isEmpty()) {
            return TimeZoneManager.getInstance().getCurrentTimeZone();
        }

        OrderAddress firstStop = addresses.get(0);

        if (firstStop == null) {
            return TimeZoneManager.getInstance().getCurrentTimeZone();
        }

        double lat = firstStop.getLatitude();
        double lng = firstStop.getLongitude();

        return getTimeZoneFromGeoJson(fetchGeocode(lat, lng));
    }

    /**
     * Backs getOrderTimeZone. A null bundle or first address gives the fallback zone.
     */
    private static TimeZoneInfo getTimeZoneFromBundle(OrderBundle orderBundle) {
        if (orderBundle == null) {
            return TimeZoneManager.getInstance().getCurrentTimeZone();
        }

        OrderAddress firstStop = orderBundle.getFirstAddress();

        if (firstStop == null) {
            return TimeZoneManager.getInstance().getCurrentTimeZone();
        }

        double lat = firstStop.getLatitude();
        double lng = firstStop.getLongitude();

        return getTimeZoneFromGeoJson(fetchGeocode(lat, lng));
    }

    /**
     * Returns the selected draft's first stop only when isValid holds, so an incomplete address
     * counts as no address.
     */
    private static AddressBeforeCreating getCurrentOrderLocation() {
        DraftOrder order = OrderManager.getInstance().getSelection();

        if (order == null) {
            return null;
        }

        AddressBeforeCreating orderAddress = order.getFirstStop();

        if (orderAddress != null && orderAddress.isValid()) {
            return orderAddress;
        }

        return null;
    }

    public static Single<TimeZoneInfo> loadDeviceTimeZone() {
        // The selection is read inside the callable, so it reflects the draft at subscription
        // time.
        return Single.fromCallable(() -> {
            AddressBeforeCreating currentLocation = getCurrentOrderLocation();

            if (currentLocation == null) {
                return TimeZoneManager.getInstance().getCurrentTimeZone();
            }

            JsonObject geoJson = fetchGeocode(
                    currentLocation.getLatitude(),
                    currentLocation.getLongitude()
            );
            return getTimeZoneFromGeoJson(geoJson);
        });
    }

    public static Single<TimeZoneInfo> loadOrderTimeZone() {
        // Unlike loadDeviceTimeZone, the order is captured when this method is called, so a Single
        // subscribed later still geocodes that order even if OrderManager has moved on.
        Order order = OrderManager.getInstance().getOrder();

        return Single
                .fromCallable(() -> getTimeZoneFromOrder(order));
    }

    public static Single<TimeZoneInfo> loadAddressTimeZone() {
        // The route is likewise captured at call time, not at subscription.
        ru.zenrenix.taxophone.provider.driver.model.OrderBundle route = OrderDataManager.getInstance().getCurrentRoute();

        return Single
                .fromCallable(() -> getTimeZoneFromAddresses(route));
    }

    /**
     * TimeZoneManager multiplies this value by 60 for its fallback zone.
     */
    public static int getServerTimeZone() {
        return ServerTimeZoneSetting.getServerTimeZone();
    }

}
