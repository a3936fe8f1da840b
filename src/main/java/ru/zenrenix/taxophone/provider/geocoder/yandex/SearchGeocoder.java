/*
 * Searches addresses by free text. search passes the query, language and ll string to the Yandex
 * API client's reverseGeocode call, then feeds the JSON body, or null on failure, to a shared
 * parser's search-results method.
 */
package ru.zenrenix.taxophone.provider.geocoder.yandex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexGeocoder;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.log.AppLogger;

//поиск адресов по словам
public class SearchGeocoder
{
	private static GeoResponseParser parser = new GeoResponseParser();

	//выполнить поиск по геокодеру и пропарсить его результаты
	public static ArrayList<Address> search(String query, String lang, String ll)
	{
		JsonElement response = requestSearch(query, lang, ll);
		ArrayList<Address> results = parser.parseSearchResults(response);
		return results;
	}

	//запросить у сервиса геокодинга прямой результат
	private static JsonElement requestSearch(String query, String lang, String ll)
	{
		Response<JsonObject> response = YandexGeocoder.getInstance().reverseGeocode(query, lang, ll);

		// A missing response, empty body or failed status yields null after logging, so the parser
		// receives either a body or null.
		if (response != null && response.body() != null && response.isSuccessful())
			return response.body();
		else
		{
			AppLogger.getInstance().logTaggedMessage(ReverseGeocoder.class, "yandex api", "response null");
			return null;
		}
	}
}
