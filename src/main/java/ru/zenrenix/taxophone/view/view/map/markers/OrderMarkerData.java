/*
 * Pairs an address with a position value; createMarkers passes both to the MapMarker constructor
 * and skips entries whose address is null or invalid.
 */
package ru.zenrenix.taxophone.view.view.map.markers;

import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;

public class OrderMarkerData {
    public AddressBeforeCreating order;
    int position;

    public OrderMarkerData(AddressBeforeCreating order, int position) {
        this.order = order;
        this.position = position;
    }
}
