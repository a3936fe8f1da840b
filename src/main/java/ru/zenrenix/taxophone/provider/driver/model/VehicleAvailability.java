/*
 * Pairs a crew type with an availability flag; NearestAvailability builds these from a reply and
 * OrderBundleDraft reads their crew type ids.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import ru.zenrenix.taxophone.provider.crew.model.CrewType;

public class VehicleAvailability {
    public CrewType crewGroup;
    public boolean available;

    public VehicleAvailability(CrewType crewType) {
        crewGroup = crewType;
    }

    VehicleAvailability(CrewType crewType, boolean availability) {
        crewGroup = crewType;
        available = availability;
    }

    /**
     * Equality uses only the crew type id and ignores the flag; an instance with no crew type
     * equals only itself.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VehicleAvailability that = (VehicleAvailability) o;
        return this.crewGroup != null
                && that.crewGroup != null
                && this.crewGroup.getCrewTypeId().equals(that.crewGroup.getCrewTypeId());
    }
}
