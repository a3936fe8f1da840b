package ru.zenrenix.taxophone.provider.suggest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.suggest.model.RecentAddress;

public class SuggestJsonParser {
    public static void saveSuggestions(String jsonString) {
        JsonArray jsonArray = parseArray(jsonString);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                RecentAddress recentAddress = null;
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                try {
                    recentAddress = new RecentAddress(jsonObject);
                } catch (Exception e) {
                    AppLogger.getInstance().logException(e);
                }
                if (recentAddress != null) {
                    OrderCacheItem cacheItem = new OrderCacheItem(recentAddress);
                    AddressRepository.getInstance()
                            .saveAddress(cacheItem)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    () -> onComplete(),
                                    error -> logError(error));
                }
            }
        }
    }

    private static void onComplete() throws Exception {
    }

    private static void logError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
    }

    private static JsonArray parseArray(String jsonString) {
        JsonArray jsonArray = null;
        JsonParser parser = new JsonParser();
        try {
            if (!parser.parse(jsonString)
                    .isJsonNull()) {
                jsonArray = (JsonArray) parser.parse(jsonString);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
        return jsonArray;
    }

    public static String optString(String key, JsonObject jsonObject) {
        String result = null;
        if (jsonObject.has(key)) {
            result = jsonObject.get(key)
                    .getAsString();
        }
        return result;
    }
}
