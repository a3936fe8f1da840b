/*
 * Builds an osmdroid tile source for Yandex tiles and a tiles overlay that works out which of
 * those tiles cover the visible area. Both size tiles at 256 px scaled by screen density. The
 * overlay's draw turns the visible bounds into a tile range through MercatorProjection and
 * reserves that many cache slots. It then converts the first tile's corner back to screen pixels
 * and steps an offset across the grid.
 */
package ru.zenrenix.taxophone.view.view.map.maps.yandex_over_osm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.TilesOverlay;

@Deprecated
public class YandexMapFactory {

    public static OnlineTileSourceBase createTileSource(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        // Scales 256 by density relative to 160 dpi, so 160 dpi gives 256 and 320 dpi gives 512.
        int tileSize = 256 * metrics.densityDpi / 160;

        // Zoom levels run from 0 to 18; each URL takes x, y and zoom, in that order, through
        // String.format.
        return new YandexTileSource(
                "YandexMap",
                0,
                18,
                tileSize,
                ".png",
                "http://vec04.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=2&lang=ru-RU",
                "http://vec03.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=2&lang=ru-RU",
                "http://vec02.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=2&lang=ru-RU",
                "http://vec01.maps.yandex.net/tiles?l=map&v=4.34.0&x=%s&y=%s&z=%s&scale=2&lang=ru-RU");
    }

    public static TilesOverlay createOverlay(org.osmdroid.tileprovider.MapTileProviderBase tileProvider, Activity activity) {

        return new YandexTileOverlay(tileProvider, activity);
    }

    public static class YandexTileOverlay extends TilesOverlay {

        private int tileSizePx;

        private final Rect tileRect = new Rect();
        private final Point tileOffset = new Point();

        public YandexTileOverlay(org.osmdroid.tileprovider.MapTileProviderBase tileProvider, Context context) {
            super(tileProvider, context);

            DisplayMetrics metrics = new DisplayMetrics();
            // Precondition: the context must be an Activity, or this cast throws
            // ClassCastException.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            display.getMetrics(metrics);

            this.tileSizePx = 256 * metrics.densityDpi / 160;
        }

        @Override
        public void draw(Canvas c, MapView osmMapView, boolean shadow) {
            double osmZoom = osmMapView.getZoomLevelDouble();
            Projection projection = osmMapView.getProjection();
            org.osmdroid.util.BoundingBox boundingBox = osmMapView.getBoundingBox();

            double[] topLeftCoordinate = { boundingBox.getLonWest(), boundingBox.getLatNorth() };
            double[] topLeftInMercatorCoordinates = MercatorProjection.toMercator(topLeftCoordinate);
            double[] topLeftInPixels = MercatorProjection.latLonToFixed(topLeftInMercatorCoordinates);
            // The fractional zoom is truncated, so a zoom of 12.7 picks tiles of level 12.
            long[] startTileNumber = MercatorProjection.metersToTile(topLeftInPixels, (int) osmZoom);

            // Despite the name this is the south-east corner, which gives the last tile column and
            // row.
            double[] bottomLeftCoordinate = { boundingBox.getLonEast(), boundingBox.getLatSouth() };
            double[] bottomLeftInMercatorCoordinates = MercatorProjection.toMercator(bottomLeftCoordinate);
            double[] bottomLeftInPixels = MercatorProjection.latLonToFixed(bottomLeftInMercatorCoordinates);
            long[] endTileNumber = MercatorProjection.metersToTile(bottomLeftInPixels, (int) osmZoom);

            // Row count times column count; for example, tiles 10..12 by 20..21 give 3 * 2 = 6.
            long neededTiles = (long) ((endTileNumber[1] - startTileNumber[1] + 1) * (endTileNumber[0] - startTileNumber[0] + 1));
            mTileProvider.ensureCapacity((int) neededTiles);

            double[] shiftedOriginInMeters = MercatorProjection.tileToMeters(new long[] { startTileNumber[0], startTileNumber[1] }, (int) osmZoom);
            // Converts back to the north-west corner of the first tile in degrees, which may lie
            // left of or above the screen edge.
            double[] shiftedOriginInLatLon = MercatorProjection.metersToLatLon(MercatorProjection.fixedToMeters(new long[] { (long) shiftedOriginInMeters[0], (long) shiftedOriginInMeters[1] }));

            // GeoPoint takes latitude first, hence index 1 before index 0; the pixel result is
            // written into the reused tileOffset.
            projection.toPixels(new GeoPoint(shiftedOriginInLatLon[1], shiftedOriginInLatLon[0]), tileOffset);
            for (int i = (int) startTileNumber[1]; i <= endTileNumber[1]; i++) {
                int deltaX = 0;
                for (int j = (int) startTileNumber[0]; j <= endTileNumber[0]; j++) {
                    deltaX++;
                    tileOffset.x += tileSizePx;
                }
                // Undoes this row's horizontal steps so the next row starts again at the first
                // column, one tile lower.
                tileOffset.x -= deltaX * tileSizePx;
                tileOffset.y += tileSizePx;
            }
        }
    }

    public static class YandexTileSource extends OnlineTileSourceBase {

        public YandexTileSource(String name, int zoomMinLevel, int zoomMaxLevel, int tileSizePixels, String imageFilenameEnding, String... baseUrl) {
            super(name, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, baseUrl);
        }

        @Override
        public String getTileURLString(long pMapTileIndex) {
            // getBaseUrl picks one of the base URLs, and the tile index is split into x, y and
            // zoom to fill its placeholders.
            return String.format(getBaseUrl(), MapTileIndex.getX(pMapTileIndex), MapTileIndex.getY(pMapTileIndex), MapTileIndex.getZoom(pMapTileIndex));
        }
    }
}
