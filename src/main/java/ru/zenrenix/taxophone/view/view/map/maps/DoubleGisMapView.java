/*
 * Shows an osmdroid map whose tiles come from the tile source MapProvider returns for the hosting
 * activity, and lays a translucent mask over the world. configureMapView installs the tile
 * provider and its overlay, then runs configureTiles. addMaskPolygon adds four rectangular
 * polygons, each built by createBoxOverlay from a bounding box, which together span latitudes -85
 * to 85 and longitudes -180 to 180, split at the equator and the 0 meridian.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.TilesOverlay;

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

	/**
	 * Turns a bounding box into a fill-only polygon. The corners from pointsAsRect arrive as an
	 * untyped list of IGeoPoint and are copied into GeoPoint objects because setPoints takes
	 * List<GeoPoint>. The outline width is zero, the fill takes the gis_transparent_layer colour,
	 * and the info window is cleared so none is shown.
	 */
	private Polygon createBoxOverlay(BoundingBox box)
	{
		List geoPoints = Polygon.pointsAsRect(box);

		List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (org.osmdroid.api.IGeoPoint point : (List<org.osmdroid.api.IGeoPoint>) geoPoints)
			points.add(new GeoPoint(point.getLatitude(), point.getLongitude()));

		// Uses the mapView field rather than a parameter, so that field must already be set when
		// the mask is built.
		Polygon polygon = new Polygon(mapView);
		polygon.setPoints(points);
		polygon.getOutlinePaint().setStrokeWidth(0);
		polygon.setFillColor(ContextCompat.getColor(getContext(), R.color.gis_transparent_layer));
		polygon.setInfoWindow((org.osmdroid.views.overlay.infowindow.InfoWindow) null);

		return polygon;
	}

	@Override
	protected void configureMapView(MapView mapView)
	{
		// Casting the context to Activity throws ClassCastException if the view sits in any other
		// context.
		OnlineTileSourceBase tileSource = MapProvider.getInstance().getDoubleGisTileSource((Activity) getContext());

		org.osmdroid.tileprovider.MapTileProviderBasic tileProvider = new org.osmdroid.tileprovider.MapTileProviderBasic(getContext(), tileSource);
		TilesOverlay tilesOverlay = new TilesOverlay(tileProvider, getContext());
		mapView.setTileProvider(tileProvider);
		mapView.getOverlayManager().add(tilesOverlay);

		configureTiles();
	}

	@Override
	protected void addMaskPolygon()
	{
		// Overlay covering square between 0:0, +85:180

		BoundingBox box1 = new BoundingBox(85.0, 0.0, 0.0, 180.0);
		mapView.getOverlays().add(createBoxOverlay(box1));

		// Overlay covering square between -85:0, 0:180

		BoundingBox box2 = new BoundingBox(0.0, 0.0, -85.0, 180.0);
		mapView.getOverlays().add(createBoxOverlay(box2));

		// Overlay covering square between 0:-180, 85:0

		BoundingBox box3 = new BoundingBox(85.0, -180.0, 0.0, 0.0);
		mapView.getOverlays().add(createBoxOverlay(box3));

		// Overlay covering square between -85:-180, 0:0

		BoundingBox box4 = new BoundingBox(0.0, -180.0, -85.0, 0.0);
		mapView.getOverlays().add(createBoxOverlay(box4));

		// Requests a redraw so the four overlays just added are drawn.
		mapView.invalidate();
	}
}
