/*
 * Replaces the tile layer of an osmdroid map with tiles from the custom tile source that
 * MapProvider returns for the hosting activity. The provider is installed on the map and wrapped
 * in an overlay, then control passes to the shared configureTiles step of OsmMapView.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

import ru.zenrenix.taxophone.provider.map.MapProvider;

@Deprecated
public class CustomTilesOsmMapView extends OsmMapView
{
	public CustomTilesOsmMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomTilesOsmMapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void configureMapView(MapView mapView)
	{
        // The view's context is cast to Activity, so the view must live inside an activity; any
        // other context throws ClassCastException here.
        OnlineTileSourceBase tileSource= MapProvider.getInstance().getCustomTileSource((Activity) getContext());

		MapTileProviderBasic tileProvider = new MapTileProviderBasic(getContext(), tileSource);
		TilesOverlay tilesOverlay = new TilesOverlay(tileProvider, getContext());
		// The same provider object is installed on the map and wrapped by the overlay, so both
		// read the same tile source.
		mapView.setTileProvider(tileProvider);
		mapView.getOverlayManager().add(tilesOverlay);

		configureTiles();
	}
}
