/*
 * Builds an osmdroid tile source for 2GIS tiles from four server URL templates, and osmdroid's
 * getBaseUrl picks among them for each tile. Each tile URL is filled with x, y, zoom and the map
 * version from the app's string resources. The tile size follows the screen density of the given
 * activity.
 */
package ru.zenrenix.taxophone.provider.map_provider.internal.double_gis;

import android.app.Activity;
import android.util.DisplayMetrics;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class DoubleGisMapSource {

    public static class DoubleGisTileSource extends OnlineTileSourceBase {

        DoubleGisTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String... aBaseUrl) {
            super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        }

        private String getMapsVersion() {
            // Read through the application instance, not the activity, so building a URL needs no
            // live activity. The resource is looked up again for every tile.
            return TaxophoneApplication.getInstance().getString(R.string.double_gis_maps_version);
        }

        @Override
        public String getTileURLString(final long pMapTileIndex) {
            // 1-й параметр: координата X
            // 2-й параметр: координата Y
            // 3-й параметр: coord.zoomLevel
            // 4-й параметр: версия карт
            //
            // tile{1|2|3|4}.maps.2gis.com — 4 сервера
            return String.format(getBaseUrl(),
                    MapTileIndex.getX(pMapTileIndex),
                    MapTileIndex.getY(pMapTileIndex),
                    MapTileIndex.getZoom(pMapTileIndex),
                    getMapsVersion());
        }

    }

    public static DoubleGisTileSource get2GisMap(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // This is the same density scaling as the custom source, for example 768 px at 480 dpi and
        // 384 px at 240 dpi.
        int tileSize = 768 * metrics.densityDpi / 480;

        // The four templates differ only in host, so a tile URL is the same whichever server
        // osmdroid chooses, apart from the host.
        return new DoubleGisTileSource("2GisMap", 0, 18, tileSize, ".png",
                "https://tile1.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile2.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile3.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s",
                "https://tile4.maps.2gis.com/tiles?x=%1$s&y=%2$s&z=%3$s&v=%4$s");
    }

}
