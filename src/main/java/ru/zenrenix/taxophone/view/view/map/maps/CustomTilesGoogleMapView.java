/*
 * Supplies a Google map view whose tile layer is a TileCache opened under the "custom" key with
 * the values 256 and 256. Everything else is inherited from TilesOverGoogleMapView.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.model.TileProvider;

import ru.zenrenix.taxophone.provider.tile.TileCache;

public class CustomTilesGoogleMapView extends TilesOverGoogleMapView
{
	public CustomTilesGoogleMapView(Context context)
	{
		super(context);
	}

	public CustomTilesGoogleMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomTilesGoogleMapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected TileProvider getTileProvider()
	{
		// Each call builds a new TileCache rather than reusing one.
		return new TileCache("custom", 256, 256);
	}
}
