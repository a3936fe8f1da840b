/*
 * Builds the JSON body for creating an order bundle from a DraftOrder plus state held by
 * OrderDataManager: the selected WorkType supplies type id and duration, and the current
 * NearestAvailability supplies the vehicles. The start time is turned from the draft's compact
 * timestamp into the format RequestUtils produces for the current time zone, and each non-null
 * stop becomes an OrderAddress.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.orderbundle.api.RequestUtils;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;

public class OrderBundleDraft {

    @SerializedName("order_bundle_type_id")
    private int orderBundleTypeId;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("duration")
    private int duration;
    @SerializedName("vehicles")
    private List<CrewGroupRef> vehicles;
    @SerializedName("addresses")
    private List<OrderAddress> addresses;
    @SerializedName("comment")
    String comment;

    /**
     * The draft must be non-null and its stop list present. Without a selected work type, type id
     * and duration stay 0; the duration read is the one set through WorkType.setDuration, not the
     * default.
     */
    public OrderBundleDraft(DraftOrder draftOrder) {

        this.comment = draftOrder.getSafeId();

        WorkType workType = OrderDataManager.getInstance().getSelectedOrder();
        if (workType != null) {
            this.duration = workType.getDuration();
            this.orderBundleTypeId = workType.getId();
        }
        this.startTime = this.formatStartTime(draftOrder);
        this.vehicles = this.buildVehicles();

        this.addresses = new ArrayList<>();
        for (AddressBeforeCreating address : draftOrder.getStops()) {
            if (address != null) {
                this.addresses.add(new OrderAddress(address));
            }
        }
    }

    /**
     * Expects formatOrderDate to return fourteen digits for year, month, day, hour, minute and
     * second; the month is shifted down by one because Calendar months start at 0, so 07 becomes
     * 6. If the text does not match, the calendar keeps the current time.
     */
    private String formatStartTime(DraftOrder draftOrder) {
        String timestamp = TimeZoneManager.getInstance().formatOrderDate(draftOrder, false);

        Pattern pattern = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$");
        Matcher matcher = pattern.matcher(timestamp);

        Calendar calendar = Calendar.getInstance();
        TimeZoneInfo currentTimeZoneInfo = TimeZoneManager.getInstance().getCurrentTimeZone();

        if (matcher.matches() && matcher.groupCount() == 6) {
            calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
            calendar.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
            calendar.set(Calendar.DATE, Integer.parseInt(matcher.group(3)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
            calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(6)));
        }

        return RequestUtils.formatTimestamp(calendar.getTime(), currentTimeZoneInfo);
    }

    /**
     * Takes every resolved vehicle of the current availability, regardless of its available flag,
     * as a crew group reference; without a current availability the list is empty.
     */
    private List<CrewGroupRef> buildVehicles() {
        List<CrewGroupRef> vehicles = new ArrayList<>();
        NearestAvailability nearestAvailability = OrderDataManager.getInstance().getCurrentBundle();
        if (nearestAvailability != null) {
            for (VehicleAvailability availability : nearestAvailability.getVehicles()) {
                if (availability != null && availability.crewGroup != null)
                    vehicles.add(new CrewGroupRef(availability.crewGroup.getCrewTypeId()));
            }
        }
        return vehicles;
    }
}
