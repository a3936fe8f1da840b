/*
 * Turns coordinates into addresses through the Yandex geocoder, and checks whether a point lies
 * inside a rectangle around the current map center. geocode sends the point to the API client as a
 * "longitude,latitude" string. It then hands the JSON body, or null on failure, to a shared parser
 * that keeps the first result. isWithinRegion reads the map center from MapProvider and the
 * rectangle's half-sizes from DriverSession.
 */
package ru.zenrenix.taxophone.provider.geocoder.yandex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexGeocoder;
import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

//обратный геокодинг координат -> адрес
public class ReverseGeocoder
{
	/**
	 * One parser instance serves every call, since all methods here are static.
	 */
	private static GeoResponseParser parser = new GeoResponseParser();

	//произвести обратный геокодинг
	public static ArrayList<Address> geocode(LocationPoint aPoint)
	{
		JsonElement response = requestReverse(aPoint);
		ArrayList<Address> results = parser.parseFirstResult(response);
		return results;
	}

	//проверить, входит ли точка в область вокруг центра карты
	public static boolean isWithinRegion(LocationPoint aPoint)
	{
		boolean result = false;

		// Returns false without checking bounds when the point or its coordinates are missing.
		if (aPoint != null && aPoint.hasCoordinates())
		{
			MapProvider mapProvider = MapProvider.getInstance();
			GeoPoint mapCenter = mapProvider.getMapCenter();

			// A missing or invalid map center also leaves the result false.
			if (mapCenter != null && mapCenter.isValid())
			{
				DriverSession driverSession = DriverSession.getInstance();
				double verticalExtent = driverSession.getYandexLatOffset();
				double horizontalExtent = driverSession.getYandexLonOffset();

				// The offsets are half-sizes, so the box spans twice each offset; for example,
				// center latitude 55.75 with offset 0.5 accepts latitudes strictly between 55.25
				// and 56.25.
				double upExtent = mapCenter.getLatitude() + verticalExtent;
				double downExtent = mapCenter.getLatitude() - verticalExtent;
				double leftExtent = mapCenter.getLongitude() - horizontalExtent;
				double rightExtent = mapCenter.getLongitude() + horizontalExtent;

				double lat = aPoint.getLatitude();
				double lon = aPoint.getLongitude();

				// Strict comparisons leave a point lying exactly on an edge outside the region.
				result = lat < upExtent && lat > downExtent && lon > leftExtent && lon < rightExtent;
			}
		}

		return result;
	}

	//запросить у сервиса геокодинга обратный результат
	private static JsonElement requestReverse(LocationPoint aPoint)
	{
		// The coordinate string puts longitude first, then latitude, joined by a comma.
		Response<JsonObject> response = YandexGeocoder.getInstance().forwardGeocode(aPoint.getLongitude() + "," + aPoint.getLatitude());
		// A missing response, empty body or non-success status is logged and becomes null, which
		// geocode still passes on to the parser.
		if (response != null && response.body() != null && response.isSuccessful())
			return response.body();
		else
		{
			AppLogger.getInstance().logTaggedMessage(ReverseGeocoder.class, "yandex api", "response is null");
			return null;
		}
	}
}
