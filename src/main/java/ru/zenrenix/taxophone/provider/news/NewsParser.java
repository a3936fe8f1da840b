package ru.zenrenix.taxophone.provider.news;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.news2.NewsItem;
import ru.zenrenix.taxophone.util.DateUtils;

public class NewsParser {

    public NewsItem parseMapItem(Map<String, String> map) {
        String id = map.get("news_id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        String createTime = map.get("create_time");
        NewsItem item = new NewsItem(Long.valueOf(id), map.get("header"), map.get("msg"),
                TextUtils.isEmpty(createTime) ? new Date() : DateUtils.parseTimestamp(createTime),
                VirtualServicesManager.getInstance().getSelectedProgramKey());
        return item;
    }

    public List<NewsItem> parseItems(JsonObject response, String key) {
        List<NewsItem> items = new ArrayList<>();
        JsonObject data = response.getAsJsonObject("data");
        JsonArray news = data != null ? data.getAsJsonArray("news") : null;
        if (news == null) {
            return items;
        }
        for (JsonElement element : news) {
            JsonObject object = element.getAsJsonObject();
            items.add(new NewsItem(
                    object.get("id").getAsLong(),
                    getString(object, "header"),
                    getString(object, "body"),
                    DateUtils.parseTimestamp(getString(object, "create_time")),
                    key));
        }
        return items;
    }

    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }
}
