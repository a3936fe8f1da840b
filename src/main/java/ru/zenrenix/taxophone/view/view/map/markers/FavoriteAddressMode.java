/*
 * Sets up the map for picking a favorite address. Moving the map selects an address of departure
 * kind, with geocoding and coordinate correction on, and the map is made visible and centered on
 * the provider's map center.
 */
package ru.zenrenix.taxophone.view.view.map.markers;

import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

public class FavoriteAddressMode extends MapModeBase {
    @Override
    protected void configure(MapViewBase.MapViewListener listener) {
        if(mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setDisplayType(MapViewBase.DisplayType.FAVORITE_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(MarkerKind.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);

        mapView.setMapVisible(true);
        mapView.setMapInitialPosition(MapProvider.getInstance().getMapCenter());
    }
}
