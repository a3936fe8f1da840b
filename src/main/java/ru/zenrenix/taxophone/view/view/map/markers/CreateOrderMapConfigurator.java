/*
 * Prepares the map for the order-creation screen. configure attaches the listener, turns on
 * coordinate correction, disables picking an address by moving the map, and shows the departure
 * address with available crews. It then centres the map through getMapInitialPosition, which reads
 * the current order state from OrderManager.
 */
package ru.zenrenix.taxophone.view.view.map.markers;

import java.util.List;

import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.view.view.cancel.CrewsScreenMode;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

public class CreateOrderMapConfigurator extends MapModeBase
{
	/**
	 * Picks the start point by priority. A valid departure address wins. Otherwise, if the current
	 * order has a valid crew, the crew's position is used. Otherwise the map falls back to
	 * MapProvider's stored latitude and longitude. For example, an invalid departure address and
	 * no order leads to the MapProvider coordinates.
	 */
	GeoPoint getMapInitialPosition()
	{
		AddressBeforeCreating departureAddressBeforeCreating = OrderManager.getInstance().getDepartureAddress();
		Order currentOrder = OrderManager.getInstance().getOrder();

		GeoPoint mapInitialPosition = null;

		if (departureAddressBeforeCreating != null && departureAddressBeforeCreating.isValid())
		{
			mapInitialPosition = new GeoPoint(departureAddressBeforeCreating);
		}
		else if (currentOrder != null && currentOrder.getCrewInfo() != null && currentOrder.getCrewInfo().isValid())
		{
			Crew selectedCrew = currentOrder.getCrewInfo();
			if (selectedCrew != null)
			{
				mapInitialPosition = new GeoPoint(selectedCrew);
			}
			else
			{
				List<Crew> availableCrews = AvailableCrewCache.getInstance().getAvailableCrews();
				if (availableCrews != null && availableCrews.size() > 0 && availableCrews.get(0).isValid())
				{
					mapInitialPosition = new GeoPoint(availableCrews.get(0));
				}
				else if (departureAddressBeforeCreating != null && departureAddressBeforeCreating.isValid())
				{
					mapInitialPosition = new GeoPoint(departureAddressBeforeCreating);
				}
			}
		}
		else
		{
			MapProvider mapProvider = MapProvider.getInstance();
			mapInitialPosition = new GeoPoint(mapProvider.getMapLatitude(), mapProvider.getMapLongitude());
		}

		return  mapInitialPosition;
	}
	
	@Override
	protected void configure(MapViewBase.MapViewListener listener)
	{
		// Without an attached map view there is nothing to set, so configure does nothing.
		if (this.mapView == null)
		{
			return;
		}

		this.mapView.setListener(listener);
		this.mapView.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
		this.mapView.setShouldUseCoordinatesCorrection(true);
		this.mapView.setAddressTypeToSelectByMoving(MarkerKind.NONE);
		this.mapView.setMarkersDisplayingType(CrewsScreenMode.DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS);

		// The start position is recomputed from OrderManager on every configure call, so it
		// reflects the order state at that moment.
		this.mapView.setMapInitialPosition(getMapInitialPosition());
	}
}
