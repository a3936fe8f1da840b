/*
 * Holds one order bundle from the bundles API or copied from the orderbundle package's model, with
 * start time text, duration, addresses and a time zone field that has no JSON annotations and is
 * set by the copy constructor or setTimeZone. OrderBundleComparator uses the start time and time
 * zone to sort bundles, and equality rests only on the id.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import android.os.Build;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;

public class OrderBundle {

    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("order_bundle_type_id")
    private int orderBundleTypeId;
    @Expose
    @SerializedName("start_time_iso8601")
    private String startTime;
    @Expose
    @SerializedName("duration")
    private int duration;
    @Expose
    @SerializedName("addresses")
    private List<OrderAddress> addresses;
    /**
     * Used by OrderBundleComparator to shift the start time against the current zone.
     */
    private TimeZoneInfo timeZone;

    /**
     * A null source leaves every field at its default; a missing type leaves the type id 0, and
     * only the first address is copied, so addresses stays null when there is none.
     */
    public OrderBundle(ru.zenrenix.taxophone.provider.orderbundle.OrderBundle orderBundle) {
        if (orderBundle != null) {
            this.id = orderBundle.getId();

            if (orderBundle.getType() != null) {
                this.orderBundleTypeId = orderBundle.getType().getId();
            }

            this.startTime = orderBundle.getStartTimeIso();
            this.duration = orderBundle.getDuration();

            if (orderBundle.getFirstAddress() != null) {
                this.addresses = new ArrayList<>();
                this.addresses.add(orderBundle.getFirstAddress());
            }

            this.timeZone = orderBundle.getTrip();
        }
    }

    public long getId() {
        return id;
    }

    public void setTimeZone(TimeZoneInfo timeZone) {
        this.timeZone = timeZone;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public List<OrderAddress> getAddresses() {
        return addresses;
    }

    public int getOrderBundleTypeId() {
        return orderBundleTypeId;
    }

    public TimeZoneInfo getTimeZone() {
        return timeZone;
    }

    /**
     * Equal ids mean equal bundles, and hashCode follows the same rule as Order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OrderBundle that = (OrderBundle) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Long.hashCode(id);
        }

        return (int) id;
    }
}
