/*
 * Turns the map settings read through MapPreferences into typed values with fallbacks, and hands
 * out osmdroid tile sources built by the 2GIS, custom and Yandex factories. Callers share one
 * instance, created on the first getInstance call. The class keeps no state of its own, so each
 * getter reads the configuration again. isOrderLocationValid links the map to ordering: it checks
 * the draft order's first stop against the service radius through GeoDistance.
 */
package ru.zenrenix.taxophone.provider.map;

import android.app.Activity;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxophone.geo2.GeoDistance;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.map_provider.internal.MapPreferences;
import ru.zenrenix.taxophone.provider.map_provider.internal.custom.CustomMapSource;
import ru.zenrenix.taxophone.provider.map_provider.internal.double_gis.DoubleGisMapSource;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.map.maps.yandex_over_osm.YandexMapFactory;

public class MapProvider {

    /**
     * getMapType picks a constant by its position in values(), so adding or reordering constants
     * changes how every stored map_type number is read.
     */
    public enum MapType {
        NONE,
        YANDEX,
        YANDEX_PUBLIC,
        OSM,
        CUSTOM,
        DOUBLE_GIS,
        GOOGLE,
        YANDEX_SATELLITE,
        GOOGLE_SATELLITE
    }

    private static MapProvider instance;

    public static MapProvider getInstance() {
        if (instance == null) {
            instance = new MapProvider();
        }
        return instance;
    }

    public OnlineTileSourceBase getDoubleGisTileSource(final Activity activity) {
        return DoubleGisMapSource.get2GisMap(activity);
    }

    @Deprecated
    public TilesOverlay getOverlay(MapTileProviderBase tileSource, Activity activity) {
        return YandexMapFactory.createOverlay(tileSource, activity);
    }

    public OnlineTileSourceBase getCustomTileSource(Activity activity) {
        return CustomMapSource.getCustomMap(activity);
    }

    public MapType getMapType() {
        int id = MapPreferences.getMapType();
        // A stored 0 is read as 1, so getMapType yields YANDEX instead of NONE. Any id outside 0
        // to 8 makes the array lookup throw ArrayIndexOutOfBoundsException.
        id = id == 0 ? 1 : id;
        return MapType.values()[id];
    }

    public double getMapLongitude() {
        // A missing value gives longitude 0. A stored string that is not a number makes
        // Double.valueOf throw NumberFormatException.
        if (MapPreferences.getMapLongitude() != null) {
            return Double.valueOf(MapPreferences.getMapLongitude());
        } else {
            return 0;
        }
    }

    @Deprecated
    public OnlineTileSourceBase getYandexOverOsmMap(Activity activity) {
        return YandexMapFactory.createTileSource(activity);
    }

    public double getMapLatitude() {
        if (MapPreferences.getMapLatitude() != null) {
            return Double.valueOf(MapPreferences.getMapLatitude());
        } else {
            return 0;
        }
    }

    /**
     * When both coordinates are unset, the center is (0, 0).
     */
    public GeoPoint getMapCenter() {
        GeoPoint point = new GeoPoint();
        point.setLatitude(getMapLatitude());
        point.setLongitude(getMapLongitude());
        return point;
    }

    public int getMapZoom() {
        int zoom = MapPreferences.getMapZoom();
        // A stored 0 is taken as unset and becomes the default zoom of 16.
        if (zoom != 0) {
            return zoom;
        } else {
            return 16;
        }
    }

    public int getMinZoom() {
        return MapPreferences.getMinZoom();
    }

    public int getMaxZoom() {
        return MapPreferences.getMaxZoom();
    }

    public boolean isZoomLimited() {
        return MapPreferences.isZoomLimitsUsed();
    }

    public String getCustomSourceName() {
        return MapPreferences.getCustomMapSource();
    }

    /**
     * Returns true whenever there is nothing to check: no selected draft order, no first stop, or
     * a stop at exactly (0, 0), which counts as unset. Only a real coordinate goes to the radius
     * check. For example, a stop at (55.75, 37.61) is valid only if GeoDistance accepts it.
     */
    public boolean isOrderLocationValid() {
        DraftOrder draftOrder = OrderManager.getInstance().getSelection();
        if (draftOrder == null) {
            return true;
        }
        AddressBeforeCreating firstStop = draftOrder.getFirstStop();
        if (firstStop == null) {
            return true;
        }
        double lat = firstStop.getLatitude();
        double lon = firstStop.getLongitude();
        if (lat == 0 && lon == 0) {
            return true;
        }
        return GeoDistance.isWithinCurrentRadius(lat, lon);
    }

}
