/*
 * Map view that layers tiles over the base map handled by TilesOverGoogleMapView, taking them from
 * a new TileCache built with the name "osm" and 256, 256; the constructors only forward to the
 * superclass.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.model.TileProvider;

import ru.zenrenix.taxophone.provider.tile.TileCache;

public class OsmGoogleMapView extends TilesOverGoogleMapView {

    public OsmGoogleMapView(Context context) {
        super(context);
    }

    public OsmGoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OsmGoogleMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TileProvider getTileProvider() {
        return new TileCache("osm", 256, 256);
    }
}
