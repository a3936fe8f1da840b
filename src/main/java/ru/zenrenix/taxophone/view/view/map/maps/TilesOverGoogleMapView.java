/*
 * Layers map tiles from a provider that each subclass supplies over a styled Google map, and tints
 * the whole globe with a mask polygon. When the map arrives, the raw style is applied first and
 * the tile overlay is added at z-index 0. The mask polygon sits at z-index 1, so it draws above
 * the tiles. On resume the overlay's tile cache is cleared, so tiles are fetched from the provider
 * again.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public abstract class TilesOverGoogleMapView extends GoogleMapView {

    protected TileOverlay tileOverlay;

    public TilesOverGoogleMapView(Context context) {
        super(context);
    }

    public TilesOverGoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TilesOverGoogleMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onGoogleMapSet(GoogleMap googleMap) {
        onGoogleMapReady(googleMap);
        tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(getTileProvider()).zIndex(0));
    }

    @Override
    protected void addMaskPolygon() {
        if (googleMap == null) {
            return;
        }

        // Vertices every 90 degrees of longitude keep each edge short of 180 degrees. This way the
        // ring spans the full width of the world instead of being drawn the short way round.
        PolygonOptions polygonOptions = new PolygonOptions()
                .add(new LatLng(90, -180),
                        new LatLng(90, -90),
                        new LatLng(90, 0),
                        new LatLng(90, 90),
                        new LatLng(90, 180),
                        new LatLng(-90, 180),
                        new LatLng(-90, 90),
                        new LatLng(-90, 0),
                        new LatLng(-90, -90),
                        new LatLng(-90, -180))
                .fillColor(ContextCompat.getColor(getContext(), R.color.map_semi_transparent_layer))
                .strokeWidth(0)
                .zIndex(1);
        googleMap.addPolygon(polygonOptions);
    }

    /**
     * A parse failure, reported by setMapStyle returning false, or a missing raw resource is
     * logged, and the map keeps its previous style.
     */
    protected void onGoogleMapReady(GoogleMap googleMap) {
        try {
            boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                    getContext(), R.raw.google_map_style));

            if (!success) {
                AppLogger.getInstance().logMessage(TilesOverGoogleMapView.class, "Style parsing failed");
            }
        } catch (Resources.NotFoundException e) {
            AppLogger.getInstance().logException(e);
        }
    }

    @Override
    public void onActivityResume() {
        // tileOverlay is assigned only in onGoogleMapSet, so this expects the map to have been set
        // before the first resume.
        tileOverlay.clearTileCache();

        super.onActivityResume();
    }

    abstract protected TileProvider getTileProvider();
}
