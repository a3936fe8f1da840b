/*
 * Sets up the map for order creation. After the base class creates the view, configure attaches
 * the listener and shows markers in the special transport history style. It turns off geocoding
 * from both the map position and the current position, keeps coordinate correction on, and starts
 * the map at the provider's map center.
 */
package ru.zenrenix.taxophone.view.view.map.markers;

import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.view.view.cancel.CrewsScreenMode;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

public class CreateOrderMode extends MapModeBase {
    @Override
    protected void configure(MapViewBase.MapViewListener listener) {
        // mapView is null for map type NONE, and then nothing is configured.
        if(mapView == null) {
            return;
        }

        mapView.setMarkersDisplayingType(CrewsScreenMode.SPECIAL_TRANSPORT_HISTORY);
        mapView.setListener(listener);
        mapView.setCanGeocodeFromMapPosition(false);
        mapView.setCanGeocodeFromCurrentPosition(false);
        mapView.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(false);

        mapView.setMapInitialPosition(MapProvider.getInstance().getMapCenter());
    }
}
