package ru.zenrenix.taxophone.view.view.map.maps;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.d.b.h;
import org.osmdroid.e.a_2;
import org.osmdroid.e.f;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.i;
import org.osmdroid.views.overlay.k;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.map.MapProvider;

@Deprecated
public class DoubleGisMapView extends OsmMapView
{
	public DoubleGisMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DoubleGisMapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	private i createBoxOverlay(a_2 box)
	{
		List geoPoints = i.a(box);

		List<f> points = new ArrayList<f>();
		for (org.osmdroid.a.a_2 point : (List<org.osmdroid.a.a_2>) geoPoints)
			points.add(new f(point.a(), point.b()));

		i polygon = new i(mapView);
		polygon.a(points);
		polygon.a().setStrokeWidth(0);
		polygon.b(ContextCompat.getColor(getContext(), R.color.gis_transparent_layer));
		polygon.a((org.osmdroid.views.overlay.a.b_2) null);

		return polygon;
	}

	@Override
	protected void configureMapView(MapView mapView)
	{
		h tileSource = MapProvider.getInstance().getDoubleGisTileSource((Activity) getContext());

		org.osmdroid.d.i tileProvider = new org.osmdroid.d.i(getContext(), tileSource);
		k tilesOverlay = new k(tileProvider, getContext());
		mapView.setTileProvider(tileProvider);
		mapView.getOverlayManager().a(tilesOverlay);

		configureTiles();
	}

	@Override
	protected void addWorldMaskOverlays()
	{
		// Overlay covering square between 0:0, +85:180

		a_2 box1 = new a_2(85.0, 0.0, 0.0, 180.0);
		mapView.getOverlays().add(createBoxOverlay(box1));

		// Overlay covering square between -85:0, 0:180

		a_2 box2 = new a_2(0.0, 0.0, -85.0, 180.0);
		mapView.getOverlays().add(createBoxOverlay(box2));

		// Overlay covering square between 0:-180, 85:0

		a_2 box3 = new a_2(85.0, -180.0, 0.0, 0.0);
		mapView.getOverlays().add(createBoxOverlay(box3));

		// Overlay covering square between -85:-180, 0:0

		a_2 box4 = new a_2(0.0, -180.0, -85.0, 0.0);
		mapView.getOverlays().add(createBoxOverlay(box4));

		mapView.invalidate();
	}
}
