/*
 * Pairs guide image URLs from configuration with the names of cached asset files, encoding each
 * pairing as a "?asset=" suffix on the URL, and can read that name back from such a URL. Asset
 * names come from the options JSON via GuideOptions and are reduced to file names by the cache
 * manager.
 */
package ru.zenrenix.taxophone.provider.guide;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.provider.guide2.CacheManager;

public class GuideAssets {

    public static String getAssetName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            if (url.lastIndexOf("?asset=") != -1) {
                // Takes everything after the last "?asset=" marker, so "a.png?asset=b.png" yields
                // "b.png". The offset of 7 is the marker's length.
                return url.substring(url.lastIndexOf("?asset=") + 7);
            } else {
                return "";
            }
        }
    }

    static String resolveAssetUrl(String url, String optionName) {
        String optionString = GuideOptions.getString(optionName);
        String assetName = CacheManager.getInstance().extractFileName(optionString);
        return withAssetSuffix(url, assetName);
    }

    static List<String> resolveAssets(List<String> urls) {
        List<String> optionUrls = GuideOptions.getSources("guide_screens");
        List<String> assetUrls = new ArrayList<>();
        CacheManager cacheManager = CacheManager.getInstance();
        // Pairing only happens when both lists are non-empty and of equal length; otherwise the
        // given list is returned without suffixes.
        if (urls != null && urls.size() > 0 && optionUrls != null && optionUrls.size() > 0
                && urls.size() == optionUrls.size()) {

            // Each url is paired with the cached asset of the option at the same position
            for (int urlIndex = 0, count = urls.size(); urlIndex < count; urlIndex++) {
                String url = urls.get(urlIndex);
                String optionUrl = optionUrls.get(urlIndex);
                String assetFileName = cacheManager.extractFileName(optionUrl);
                assetUrls.add(withAssetSuffix(url, assetFileName));
            }
            // Blank entries here come from empty input URLs, which withAssetSuffix turns into "".
            assetUrls.removeAll(Arrays.asList("", null));
            return assetUrls;
        } else {
            if (urls != null) {
                // Strips blanks in place, so the caller's list is changed.
                urls.removeAll(Arrays.asList("", null));
            }
            return urls;
        }
    }

    private static String withAssetSuffix(String url, String assetFileName) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            if (TextUtils.isEmpty(assetFileName)) {
                return url;
            } else {
                return url + "?asset=" + assetFileName;
            }
        }
    }

}
