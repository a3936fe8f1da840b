/*
 * Reuses the order-creation setup for the work-address screen, with a marker mode showing the work
 * address with assigned tech. The start position comes from the inherited getMapInitialPosition,
 * and the display type is set last, after the initial position.
 */
package ru.zenrenix.taxophone.view.view.map.markers;

import ru.zenrenix.taxophone.view.view.cancel.CrewsScreenMode;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

public class WorkAddressMapConfigurator extends CreateOrderMapConfigurator
{
	@Override
	protected void configure(MapViewBase.MapViewListener listener)
	{
		if (this.mapView == null)
		{
			return;
		}
		
		this.mapView.setListener(listener);
		this.mapView.setShouldUseCoordinatesCorrection(true);
		this.mapView.setAddressTypeToSelectByMoving(MarkerKind.NONE);
		this.mapView.setMarkersDisplayingType(CrewsScreenMode.WORK_ADDRESS_WITH_ASSIGNED_TECH);

		this.mapView.setMapInitialPosition(getMapInitialPosition());
		this.mapView.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
	}
}
