/*
 * Abstract base joining the coordinate and label contracts, adding settable latitude and longitude
 * and a building accessor for address models.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.address;

import ru.zenrenix.taxophone.util.Coordinates;
import ru.zenrenix.taxophone.util.Labeled;

public abstract class AddressBase implements Coordinates, Labeled {
    public abstract void setLatitude(double lat);

    public abstract String getBuilding();

    public abstract void setLongitude(double lon);

    @Override
    public abstract String getLabel();
}
