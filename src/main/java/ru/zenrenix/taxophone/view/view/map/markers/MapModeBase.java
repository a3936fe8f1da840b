/*
 * Base for map modes. createMap builds a map view matching the map provider's configured type,
 * lets the subclass configure it, then calls applySettings on it. The view lives in the
 * package-private mapView field, which subclasses read in configure. For map type NONE the field
 * is null, configure does nothing and createMap returns null.
 */
package ru.zenrenix.taxophone.view.view.map.markers;

import android.content.Context;

import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.view.view.map.maps.CustomTilesGoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.DoubleGisGoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.OsmGoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;

public abstract class MapModeBase {
    /**
     * Set by createMapView and may be null, so subclasses check it before use.
     */
    MapViewBase mapView;

    private void destroyMap() {
        MapViewBase currentView = mapView;
        if(currentView != null) {
            currentView.applySettings();
        }
    }

    /**
     * A map type not handled by the switch leaves mapView as it was from any earlier call.
     */
    private void createMapView(Context context) {
        MapProvider.MapType mapType = MapProvider.getInstance().getMapType();

        switch (mapType) {
            case NONE:
                mapView = null;
                break;
            case GOOGLE:
            case GOOGLE_SATELLITE:
                mapView = new GoogleMapView(context);
                break;
            case YANDEX:
            case YANDEX_PUBLIC:
            case YANDEX_SATELLITE:
                mapView = new YandexMapView(context);
                break;
            case DOUBLE_GIS:
                mapView = new DoubleGisGoogleMapView(context);
                break;
            case OSM:
                mapView = new OsmGoogleMapView(context);
                break;
            case CUSTOM:
                mapView = new CustomTilesGoogleMapView(context);
                break;
        }

        MapViewBase currentView = mapView;
        if (currentView != null) {
            currentView.setMapType(mapType);
        }
    }

    public MapViewBase createMap(Context context, MapViewBase.MapViewListener listener) {
        createMapView(context);
        // Order matters: configure needs the new view from createMapView, and applySettings runs
        // only after configure has set its options.
        configure(listener);
        destroyMap();

        return mapView;
    }

    protected abstract void configure(MapViewBase.MapViewListener listener);
}
