/*
 * Sets up the map for choosing the departure point: moving the map selects the departure address,
 * with geocoding and coordinate correction enabled. A start position is set only while the session
 * cache is not ready.
 */
package ru.zenrenix.taxophone.view.view.map.markers;

import android.location.Location;

import ru.zenrenix.taxophone.provider.location.LocationProvider;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

public class DepartureMode extends MapModeBase {
    /**
     * Prefers the latest device location from LocationProvider; if it has none, falls back to the
     * provider's current point.
     */
    private GeoPoint getInitialPosition() {
        Location location = LocationProvider.getInstance().getLocation();
        if(location != null) {
            return new GeoPoint(location.getLatitude(), location.getLongitude());
        }

        return LocationProvider.getInstance().getCurrentPoint();
    }

    @Override
    protected void configure(MapViewBase.MapViewListener listener) {
        if(mapView == null) {
            return;
        }

        mapView.setListener(listener);
        mapView.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
        mapView.setAddressTypeToSelectByMoving(MarkerKind.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);

        // When the cache is ready this mode sets no initial position at all.
        if(!SessionManager.getInstance().isCacheReady()) {
            mapView.setMapInitialPosition(getInitialPosition());
        }
    }
}
