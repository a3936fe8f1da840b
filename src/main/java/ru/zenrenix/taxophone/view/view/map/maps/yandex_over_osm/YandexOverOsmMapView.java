/*
 * Map view that replaces the osmdroid tile provider with one fed by the Yandex-over-OSM tile
 * source from MapProvider, then adds an overlay from MapProvider on top of the map.
 */
package ru.zenrenix.taxophone.view.view.map.maps.yandex_over_osm;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.view.view.map.maps.OsmMapView;

@Deprecated
public class YandexOverOsmMapView extends OsmMapView {

    public YandexOverOsmMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YandexOverOsmMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void configureMapView(MapView mapView) {
        // Both MapProvider calls cast the context to Activity, so this view must be hosted in an
        // Activity.
        OnlineTileSourceBase tileSet = MapProvider.getInstance().getYandexOverOsmMap((Activity) getContext());
        MapTileProviderBasic tileProvider = new MapTileProviderBasic(TaxophoneApplication.getInstance());
        tileProvider.setTileSource(tileSet);
        // Sends finished tile requests to the map view's handler so the map can refresh when tiles
        // arrive.
        tileProvider.setTileRequestCompleteHandler(mapView.getTileRequestCompleteHandler());

        mapView.setTileProvider(tileProvider);

        // The overlay is given the same provider that the map view now uses.
        TilesOverlay yandexTileOverlay = MapProvider.getInstance().getOverlay(tileProvider, (Activity) getContext());

        mapView.getOverlayManager().add(yandexTileOverlay);
    }
}
