package ru.zenrenix.taxophone.view.view.map.maps.yandex_over_osm;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.d.b.h;
import org.osmdroid.d.i;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.k;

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
        h tileSet = MapProvider.getInstance().getYandexOverOsmMap((Activity) getContext());
        i tileProvider = new i(TaxophoneApplication.getInstance());
        tileProvider.a(tileSet);
        tileProvider.a(mapView.getTileRequestCompleteHandler());

        mapView.setTileProvider(tileProvider);

        k yandexTileOverlay = MapProvider.getInstance().getOverlay(tileProvider, (Activity) getContext());

        mapView.getOverlayManager().a(yandexTileOverlay);
    }
}
