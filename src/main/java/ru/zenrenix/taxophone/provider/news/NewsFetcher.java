package ru.zenrenix.taxophone.provider.news;

import com.google.gson.JsonObject;

import java.io.IOException;

import retrofit2.Response;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;

public class NewsFetcher {

    public JsonObject getNews(String key) throws IOException {
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchNews();
        // A response code of 0 means the request succeeded
        if (response == null || response.body() == null || !response.isSuccessful() ||
                response.body().get("code").getAsInt() != 0) {
            throw new IOException("Can't load news for " + key);
        }
        return response.body();
    }
}
