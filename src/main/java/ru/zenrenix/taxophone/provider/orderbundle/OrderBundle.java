/*
 * Builds a view-ready order bundle from an OrderBundleDto received as JSON. The constructor copies
 * the id, duration and raw start time string, parses the start and finish strings into Calendar
 * values, keeps the first address, and resolves the numeric type id against the WorkType list held
 * by the OrderDataManager singleton. The trip time zone info is not part of the DTO and stays null
 * until setTrip is called.
 */
package ru.zenrenix.taxophone.provider.orderbundle;

import java.util.Calendar;
import java.util.List;

import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.provider.order_provider.models.address.OrderAddress;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;

public class OrderBundle {
    private long id;
    private WorkType type;
    private OrderAddress firstAddress;
    private Calendar startTime;
    private String startTimeIso;
    private Calendar finishTime;
    private int duration;

    /**
     * Filled only through setTrip after construction; the constructor never touches it.
     */
    private TimeZoneInfo trip;

    /**
     * A null dto leaves every field at its default: id and duration 0, all references null. The
     * type lookup reads OrderDataManager at construction time, so a bundle built before that list
     * is filled keeps a null type for good.
     */
    public OrderBundle(OrderBundleDto dto) {
        if (dto != null) {
            this.id = dto.getId();
            this.type = findBundleType(dto.getOrderBundleTypeId());
            this.firstAddress = findFirstAddress(dto.getAddresses());
            this.startTime = DateUtils.parseIsoCalendar(dto.getStartTimeIso8601());
            this.startTimeIso = dto.getStartTimeIso8601();
            this.finishTime = DateUtils.parseIsoCalendar(dto.getFinishTimeIso8601());
            this.duration = dto.getDuration();
        }
    }

    /**
     * Returns null for a null or empty list, otherwise the element at index 0, with no check that
     * this element is itself non-null.
     */
    private OrderAddress findFirstAddress(List<OrderAddress> orderAddresses) {
        if (orderAddresses == null || orderAddresses.isEmpty()) {
            return null;
        }
        return orderAddresses.get(0);
    }

    /**
     * Linear search by id that skips null entries. It returns the first match, so with duplicate
     * ids the earlier entry wins, and null when the list is missing, empty or has no match.
     */
    private WorkType findBundleType(int typeId) {
        List<WorkType> types = OrderDataManager.getInstance().getOrders();
        if (types == null || types.isEmpty()) {
            return null;
        }
        for (WorkType type : types) {
            if (type != null) {
                if (type.getId() == typeId) {
                    return type;
                }
            }
        }
        return null;
    }

    public String getStartTimeIso() {
        return startTimeIso;
    }

    public void setTrip(TimeZoneInfo trip) {
        this.trip = trip;
    }

    public long getId() {
        return id;
    }

    public WorkType getType() {
        return type;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getFinishTime() {
        return finishTime;
    }

    public int getDuration() {
        return duration;
    }

    public OrderAddress getFirstAddress() {
        return firstAddress;
    }

    public TimeZoneInfo getTrip() {
        return trip;
    }
}
