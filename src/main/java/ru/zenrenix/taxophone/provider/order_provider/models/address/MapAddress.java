/*
 * Builds an address from a map point: the label is the localized coordinates-only text, the
 * building is cleared and the source is map, so isOnlyCoordinates holds unless the point is (0,
 * 0).
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

public class MapAddress extends AddressBeforeCreating {
    public MapAddress(GeoPoint point) {
        setAddress(TaxophoneApplication.getInstance().getString(R.string.address_view_only_coordinates));
        setBuilding(null);
        setLatitude(point.getLatitude());
        setLongitude(point.getLongitude());

        setSource("map");
    }
}
