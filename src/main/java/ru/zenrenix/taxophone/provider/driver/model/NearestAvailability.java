/*
 * Builds a client-side view of an availability reply: it copies the success flag and the nearest
 * time, and turns each crew group entry into a VehicleAvailability resolved through
 * RequestUtils.findHistoryById. Resolution needs a client selected in ClientRepository at
 * construction time, otherwise the vehicle list stays empty. The nearest time stays as ISO 8601
 * text and is parsed on demand into a Calendar or a TimeZoneInfo.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.crew.model.CrewType;
import ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;

public class NearestAvailability {
    private String nearestAvailableTime;
    private boolean success;

    private List<VehicleAvailability> vehicles = new ArrayList<>();

    /**
     * A null reply leaves success false, the time null and the list empty; an empty or null
     * vehicle list skips resolution.
     */
    public NearestAvailability(AvailabilityResponse availabilityResponse) {
        if (availabilityResponse != null) {
            success = availabilityResponse.isSuccess();
            nearestAvailableTime = availabilityResponse.getNearestAvailableTime();

            List<CrewGroupAvailability> crewGroups = availabilityResponse.getVehicles();
            if (crewGroups != null && crewGroups.size() > 0) {
                addVehicles(crewGroups, false);
            }
        }
    }

    /**
     * Appends to vehicles rather than replacing it. The crew-group filter counts as active only
     * when the client enables it and the filter list is non-empty. An entry is kept when the
     * filter is inactive, when its id is in the filter, or when force is false; null entries and
     * ids with no matching CrewType are dropped.
     */
    private void addVehicles(List<CrewGroupAvailability> vehiclesAvailability, boolean force) {
        ClientInfo selectedClient = ClientRepository.getInstance().getSelectedClient();
        if (selectedClient != null) {
            // Проверяем фильтрацию группоипов
            boolean isFilteredCrewGroups = false;
            List<Integer> clientCrewGroups = null;
            if (selectedClient.isUseCrewGroupsFilter()) {
                clientCrewGroups = Collections.unmodifiableList(selectedClient.getCrewGroupsFilter());
                isFilteredCrewGroups = clientCrewGroups != null && !clientCrewGroups.isEmpty();
            }

            for (CrewGroupAvailability vehicleAvailability : vehiclesAvailability) {
                if (vehicleAvailability != null) {
                    int crewGroupId = vehicleAvailability.getCrewGroupId();
                    if (!isFilteredCrewGroups || clientCrewGroups.contains(crewGroupId) || !force) {
                        boolean isAvailableCrewGroup = vehicleAvailability.isAvailable();

                        CrewType crewType = RequestUtils.findHistoryById(crewGroupId);
                        if (crewType != null) {
                            vehicles.add(new VehicleAvailability(crewType, isAvailableCrewGroup));
                        }
                    }
                }
            }
        }
    }

    /**
     * Throws IllegalArgumentException when no nearest time was received or it is empty, so callers
     * should check getNearestTimeIso first or catch it.
     */
    public Calendar getNearestTime() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }

        return DateUtils.parseIsoCalendar(nearestAvailableTime);
    }

    /**
     * Same precondition as getNearestTime; returns the offset part of the ISO string as a
     * TimeZoneInfo.
     */
    public TimeZoneInfo getNearestTimeInfo() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }

        return DateUtils.parseTimeZoneOffset(nearestAvailableTime);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getNearestTimeIso() {
        return nearestAvailableTime;
    }

    public List<VehicleAvailability> getVehicles() {
        if (vehicles == null) {
            vehicles = new ArrayList<>();
        }
        return vehicles;
    }

}
