/*
 * Builds an osmdroid tile source whose URL template is the custom_map_source setting. The source
 * covers zoom 0 to 18 with .png tiles, and its tile size is scaled to the screen density of the
 * given activity.
 */
package ru.zenrenix.taxophone.provider.map_provider.internal.custom;

import android.app.Activity;
import android.util.DisplayMetrics;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

import ru.zenrenix.taxophone.provider.map_provider.internal.MapPreferences;

public class CustomMapSource {

    public static class CustomTileSource extends OnlineTileSourceBase {

        CustomTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
            super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        }

        @Override
        public String getTileURLString(final long pMapTileIndex) {
            // The template gets its values in the order zoom, x, y, so its placeholders must take
            // them in that order. With a single base URL, getBaseUrl always returns the configured
            // template.
            return String.format(getBaseUrl(),
                    MapTileIndex.getZoom(pMapTileIndex),
                    MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex));
        }
    }

    public static CustomTileSource getCustomMap(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Multiplying before the integer division keeps precision: 480 dpi gives 768 px, 320 dpi
        // gives 512 px and 160 dpi gives 256 px.
        int tileSize = 768 * metrics.densityDpi / 480;

        String mapSource = MapPreferences.getCustomMapSource();

        return new CustomTileSource("Custom", 0, 18, tileSize, ".png", mapSource);
    }

}
