/*
 * Shifts dates between the device zone, the current zone held by TimeZoneManager and the vehicle
 * zone of the order selected in OrderManager, and formats order dates and zone labels. Most
 * methods read these shared singletons, so their results change with the selected order and the
 * current zone. TimeZoneInfo offsets are applied as minutes through Calendar.add. toOrderCalendar
 * chains subtractOffset and applyOrderOffset, and subtractOffset and addOffset also fold in the
 * device difference while the selected order is being edited.
 */
package ru.zenrenix.taxophone.provider.timezone.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;

public class TimeZoneUtils {

    /**
     * Yields device offset minus current zone offset in minutes, but only for an edited selected
     * order; e.g. device +180 and current +240 give -60, and any other case gives 0.
     */
    private static int getDeviceOffsetDifference() {
        DraftOrder order = OrderManager.getInstance().getSelection();

        if (order == null || !order.isEditedOrder()) {
            return 0;
        }

        TimeZoneInfo currentTimeZone = TimeZoneManager.getInstance().getCurrentTimeZone();
        // Taken from the default Calendar at this instant, so a daylight-saving offset in force
        // now is included.
        TimeZoneInfo deviceTimeZone = new TimeZoneInfo(getOffsetMinutes(Calendar.getInstance()));

        if (!currentTimeZone.equals(deviceTimeZone)) {
            return deviceTimeZone.getOffset() - currentTimeZone.getOffset();
        }

        return 0;
    }

    /**
     * Only for vehicle time on a non-new order whose vehicle zone differs from the current zone is
     * the created date shifted by current minus vehicle offset and formatted; every other case
     * returns the stored created date text as is.
     */
    public static String formatOrderDate(DraftOrder order, boolean toVehicleTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        TimeZoneInfo serverTimeZone = TimeZoneManager.getInstance().getCurrentTimeZone();
        TimeZoneInfo vehicleTimeZone = order.getVehicleInfo();

        if (toVehicleTime && !order.isNewFlag() && serverTimeZone != null && vehicleTimeZone != null && !serverTimeZone.equals(vehicleTimeZone)) {
            int offset = serverTimeZone.getOffset() - vehicleTimeZone.getOffset();
            // If the order has no created date, this calendar keeps the current moment and no
            // shift is added.
            Calendar orderCreatedDate = Calendar.getInstance();

            if (order.getCreatedDate() != null) {
                orderCreatedDate.setTime(order.getCreatedDate());
                orderCreatedDate.add(Calendar.MINUTE, offset);
            }

            return dateFormat.format(orderCreatedDate.getTime());
        }

        return order.getCreatedDateText();
    }

    /**
     * Mutates and returns the same calendar: 12:07 has remainder 2 and moves 3 minutes to 12:10,
     * 12:10 stays, and 23:58 rolls to 00:00 of the next day.
     */
    public static Calendar roundUpToFiveMinutes(Calendar calendar) {
        final int remainder = calendar.get(Calendar.MINUTE) % 5;
        if (remainder != 0) {
            calendar.add(Calendar.MINUTE, 5 - remainder);
        }
        return calendar;
    }

    /**
     * Adds target minus current zone offset to a new Calendar, or nothing when either zone is
     * null; the given date itself is not changed.
     */
    public static Calendar toCalendarWithZone(Date date, TimeZoneInfo targetTimeZoneInfo) {
        TimeZoneInfo phoneTimeZoneInfo = TimeZoneManager.getInstance().getCurrentTimeZone();
        int offset = 0;

        if (phoneTimeZoneInfo != null && targetTimeZoneInfo != null) {
            offset = targetTimeZoneInfo.getOffset() - phoneTimeZoneInfo.getOffset();
        }

        Calendar recalculatedDate = Calendar.getInstance();
        recalculatedDate.setTime(date);
        recalculatedDate.add(Calendar.MINUTE, offset);
        return recalculatedDate;
    }

    /**
     * The offset is in fractional hours: 5.5 removes 5 hours and round(0.5 * 60) = 30 minutes; for
     * -3.5 the cast gives -3 and the fraction -30 minutes, so 3 hours 30 minutes are added.
     */
    public static Date subtractOffset(Date date, double offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR_OF_DAY, -(int) offset);
        cal.add(Calendar.MINUTE, -(int) Math.round((offset - (int) offset) * 60.0) - getDeviceOffsetDifference());
        return cal.getTime();
    }

    /**
     * A null order, a missing zone or equal zones return the date unchanged; otherwise vehicle
     * minus system offset is added.
     */
    public static Date applyOrderTimeZone(Date date, Order order) {
        if (order == null) {
            return date;
        }

        int offset = 0;

        TimeZoneInfo systemTimeZone = TimeZoneManager.getInstance().getCurrentTimeZone();
        TimeZoneInfo vehicleTimeZone = order.getVehicleInfo();

        if (systemTimeZone != null && vehicleTimeZone != null && !systemTimeZone.equals(vehicleTimeZone)) {
            offset = vehicleTimeZone.getOffset() - systemTimeZone.getOffset();

            Calendar recalculatedDate = Calendar.getInstance();

            // With a null date and differing zones the result is the current moment plus the
            // offset, not null.
            if (date != null) {
                recalculatedDate.setTime(date);
            }

            recalculatedDate.add(Calendar.MINUTE, offset);

            date = recalculatedDate.getTime();
        }

        return date;
    }

    /**
     * The selected order must exist. Only when it already had a vehicle zone that differs from the
     * new one is it marked edited and its created date reset to now rounded to five minutes; the
     * new zone is not stored here.
     */
    public static void updateOrderTimeZone(TimeZoneInfo timeZoneInfo) {
        DraftOrder order = OrderManager.getInstance().getSelection();
        TimeZoneInfo previousTimeZoneInfo = order.getVehicleInfo();

        if (previousTimeZoneInfo != null && !previousTimeZoneInfo.equals(timeZoneInfo)) {
            Date calendarWithDeviceTimeZone = TimeZoneManager.getInstance().roundToFiveMinutes(Calendar.getInstance()).getTime();

            order.setEdited(true);
            order.setCreatedDate(calendarWithDeviceTimeZone);
        }
    }

    /**
     * New orders never count as expired. Otherwise the created date, or now if it is missing, is
     * shifted by current minus vehicle offset only when compareOffset is positive, and the result
     * is true when it falls before serverTime.
     */
    public static boolean isServerTimeExpired(Date serverTime) {
        if (OrderManager.getInstance().getSelection().isNewFlag()) {
            return false;
        }

        DraftOrder order = OrderManager.getInstance().getSelection();
        TimeZoneInfo serverTimeZone = TimeZoneManager.getInstance().getCurrentTimeZone();
        TimeZoneInfo vehicleTimeZone = order.getVehicleInfo();
        Calendar currentTime = Calendar.getInstance();
        Date orderCreatedDate = order.getCreatedDate();

        if (serverTimeZone != null && vehicleTimeZone != null && serverTimeZone.compareOffset(vehicleTimeZone) > 0) {
            int offset = serverTimeZone.getOffset() - vehicleTimeZone.getOffset();

            if (orderCreatedDate != null) {
                currentTime.setTime(orderCreatedDate);
                currentTime.add(Calendar.MINUTE, offset);
            }
        } else {
            if (orderCreatedDate != null) {
                currentTime.setTime(orderCreatedDate);
            }
        }

        return currentTime.getTime().compareTo(serverTime) < 0;
    }

    /**
     * Truncating integer division turns milliseconds into whole minutes; a null calendar gives 0.
     */
    public static int getOffsetMinutes(Calendar calendar) {
        if (calendar == null) {
            return 0;
        }

        TimeZone timeZone = calendar.getTimeZone();
        int offsetMillis = timeZone.getOffset(calendar.getTimeInMillis());
        return offsetMillis / (1000 * 60);
    }

    /**
     * 330 minutes becomes 19,800,000 ms and "GMT+05:30"; -90 gives "GMT-01:30", since each part is
     * made absolute and the sign comes from the offset. The zone name follows a space unless it
     * matches that text ignoring case.
     */
    public static String formatTimeZone(TimeZoneInfo timeZoneInfo) {
        if (timeZoneInfo == null) {
            return "";
        }

        Calendar curTime = Calendar.getInstance();
        curTime.add(Calendar.MINUTE, timeZoneInfo.getOffset());
        int offset = timeZoneInfo.getOffset() * 60 * 1000;
        String offsetFormatted = String.format(Locale.US, "%02d:%02d",
                Math.abs(offset / (1000 * 60 * 60)),
                Math.abs((offset / (1000 * 60)) % 60));
        String gmtOffset = "GMT" + ((offset >= 0) ? "+" : "-") + offsetFormatted;
        String zoneName = timeZoneInfo.getZoneName();

        if (zoneName.toLowerCase().equals(gmtOffset.toLowerCase())) {
            return gmtOffset;
        } else {
            return gmtOffset + " " + zoneName;
        }
    }

    /**
     * Adds current minus vehicle offset, the opposite direction of applyOrderTimeZone for the same
     * zones; the selected order must exist.
     */
    public static Date toDeviceTime(Date date) {
        int offset = 0;
        TimeZoneInfo serverTimeZone = TimeZoneManager.getInstance().getCurrentTimeZone();
        TimeZoneInfo vehicleTimeZone = OrderManager.getInstance().getSelection().getVehicleInfo();

        if (serverTimeZone != null && vehicleTimeZone != null) {
            offset = serverTimeZone.getOffset() - vehicleTimeZone.getOffset();
        }

        Calendar recalculatedDate = Calendar.getInstance();
        recalculatedDate.setTime(date);
        recalculatedDate.add(Calendar.MINUTE, offset);
        return recalculatedDate.getTime();
    }

    /**
     * Mirrors subtractOffset with every sign reversed, including the device difference.
     */
    public static Date addOffset(Date date, double offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.HOUR_OF_DAY, (int) offset);
        cal.add(Calendar.MINUTE, (int) Math.round((offset - (int) offset) * 60.0) + getDeviceOffsetDifference());
        return cal.getTime();
    }

    /**
     * Net minutes are (device - current) - (device - order); e.g. device 180, current 240, order
     * 300 give -60 - (-120) = 60, which is order minus current. With no order zone or one equal to
     * the device zone only device minus current applies. The current zone must be non-null.
     */
    private static Calendar applyOrderOffset(Calendar calendar) {
        int offset = 0;
        TimeZoneInfo orderTimeZone = OrderManager.getInstance().getSelection().getVehicleInfo();
        TimeZoneInfo serverTimeZone = TimeZoneManager.getInstance().getCurrentTimeZone();
        TimeZoneInfo deviceTimeZone = new TimeZoneInfo(getOffsetMinutes(Calendar.getInstance()));

        if (!serverTimeZone.equals(deviceTimeZone)) {
            offset = deviceTimeZone.getOffset() - serverTimeZone.getOffset();
        }

        if (orderTimeZone != null && !orderTimeZone.equals(deviceTimeZone)) {
            offset -= deviceTimeZone.getOffset() - orderTimeZone.getOffset();
        }

        if (offset != 0) {
            calendar.add(Calendar.MINUTE, offset);
        }

        return calendar;
    }

    /**
     * The deviation is removed first in fractional hours, then the order zone shift is applied to
     * the result.
     */
    public static Calendar toOrderCalendar(Date date, double deviation) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(subtractOffset(date, deviation));

        return applyOrderOffset(calendar);
    }
}
