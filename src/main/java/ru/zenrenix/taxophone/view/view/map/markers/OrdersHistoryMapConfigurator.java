/*
 * Sets up the map for the orders-history screen. Markers show past orders, and geocoding from the
 * map position, from the current position and in general is switched off. The map opens at
 * MapProvider's stored centre.
 */
package ru.zenrenix.taxophone.view.view.map.markers;

import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.view.view.cancel.CrewsScreenMode;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

public class OrdersHistoryMapConfigurator extends MapModeBase
{
	@Override
	protected void configure(MapViewBase.MapViewListener listener)
	{
		// Does nothing when no map view is attached.
		if (this.mapView == null)
		{
			return;
		}

		this.mapView.setMarkersDisplayingType(CrewsScreenMode.ORDERS_HISTORY);
		this.mapView.setListener(listener);
		this.mapView.setCanGeocodeFromMapPosition(false);
		this.mapView.setCanGeocodeFromCurrentPosition(false);
		this.mapView.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
		this.mapView.setShouldUseCoordinatesCorrection(true);
		this.mapView.setShouldUseGeocoding(false);
		this.mapView.setMapInitialPosition(MapProvider.getInstance().getMapCenter());
	}
}
