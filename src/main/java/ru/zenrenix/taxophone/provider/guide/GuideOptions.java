/*
 * Reads the selected program's options JSON from the app assets and extracts values under its
 * "data" object. Each getter reparses the file on every call. If the file is missing, unreadable
 * or not a JSON object, or the path inside it is absent or of the wrong type, the getters return
 * an empty list or empty string instead of throwing.
 */
package ru.zenrenix.taxophone.provider.guide;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.guide2.CacheManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class GuideOptions {

    private static JsonObject loadOptions() {
        return readOptionsFile(optionsFileName());
    }

    public static ArrayList<String> getSources(String optionSlug) {
        JsonObject options = loadOptions();
        ArrayList<String> sources = new ArrayList<>();
        if (options != null && !TextUtils.isEmpty(optionSlug)) {
            try {
                JsonArray optionJsonArray = options.getAsJsonObject("data")
                        .get(optionSlug)
                        .getAsJsonArray();
                // Every element must be an object with a string "src". One malformed element stops
                // the loop but keeps the sources gathered so far.
                for (JsonElement option : optionJsonArray) {
                    sources.add(option.getAsJsonObject().get("src").getAsString());
                }
            } catch (NullPointerException | JsonParseException | IllegalStateException ignored) {
            }
        }
        return sources;
    }

    private static String optionsFileName() {
        // For program key "k" this yields "get_options-k.json"; a null key gives
        // "get_options-null.json".
        return "get_options-" + VirtualServicesManager.getInstance().getSelectedProgramKey() + ".json";
    }

    public static String getString(String optionSlug) {
        JsonObject options = loadOptions();
        String option = "";
        if (options != null && !TextUtils.isEmpty(optionSlug)) {
            try {
                option = options.getAsJsonObject("data")
                        .get(optionSlug)
                        .getAsString();
            } catch (NullPointerException | JsonParseException | IllegalStateException ignored) {
            }
        }
        return option;
    }

    private static JsonObject readOptionsFile(String assetFileName) {
        if (TextUtils.isEmpty(assetFileName)) {
            return null;
        }
        // Returns early when the cache manager reports no such asset, so a missing file gives null
        // instead of a logged IOException.
        if (!CacheManager.getInstance().assetExists(assetFileName)) {
            return null;
        }
        try {
            InputStream inputStream = TaxophoneApplication.getInstance().getAssets().open(assetFileName);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String jsonString = new String(buffer, "UTF-8");
            JsonParser parser = new JsonParser();
            // A top-level JSON value that is not an object raises IllegalStateException, which is
            // logged and turned into null like I/O and syntax errors.
            return parser.parse(jsonString).getAsJsonObject();
        } catch (IOException | IllegalStateException | JsonParseException e) {
            AppLogger.getInstance().logException(e);
            return null;
        }
    }

}
