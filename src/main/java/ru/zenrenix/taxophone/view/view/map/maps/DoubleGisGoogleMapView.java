/*
 * Supplies a Google map view whose tile layer is a TileCache opened under the "gis" key with the
 * values 256 and 256. Everything else is inherited from TilesOverGoogleMapView.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.model.TileProvider;

import ru.zenrenix.taxophone.provider.tile.TileCache;

public class DoubleGisGoogleMapView extends TilesOverGoogleMapView
{
	public DoubleGisGoogleMapView(Context context)
	{
		super(context);
	}

	public DoubleGisGoogleMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DoubleGisGoogleMapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected TileProvider getTileProvider()
	{
		return new TileCache("gis", 256, 256);
	}
}
