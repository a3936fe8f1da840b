package ru.zenrenix.taxophone.view.view.map.maps;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.d.b.h;
import org.osmdroid.d.i;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.k;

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
        h tileSource= MapProvider.getInstance().getCustomTileSource((Activity) getContext());

		i tileProvider = new i(getContext(), tileSource);
		k tilesOverlay = new k(tileProvider, getContext());
		mapView.setTileProvider(tileProvider);
		mapView.getOverlayManager().a(tilesOverlay);

		configureTiles();
	}
}
