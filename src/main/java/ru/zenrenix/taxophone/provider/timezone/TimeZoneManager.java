/*
 * Process-wide singleton that keeps the offset between the server and device clocks and routes
 * time-zone work for orders. loadServerTime sets serverTime and hoursOffset, which toLocalTime,
 * toServerTime, getServerCalendar and isServerTimeExpired read; until it succeeds, serverTime is
 * null and hoursOffset is 0.0. The load methods get a zone from TimeZoneLoader and, on success,
 * write it to the bundle, the draft, the active order or OrderDataManager. Many other methods
 * simply delegate to TimeZoneUtils.
 */
package ru.zenrenix.taxophone.provider.timezone;

import android.text.format.DateFormat;

import io.reactivex.Single;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.orderbundle.OrderBundle;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.timezone.util.TimeZoneLoader;
import ru.zenrenix.taxophone.provider.timezone.util.TimeZoneUtils;

public class TimeZoneManager {

    private static TimeZoneManager instance;
    private Date serverTime;
    private double hoursOffset;

    /**
     * Created lazily. The second null check inside the class lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static TimeZoneManager getInstance() {
        if (instance == null) {
            synchronized (TimeZoneManager.class) {
                if (instance == null) {
                    instance = new TimeZoneManager();
                }
            }
        }

        return instance;
    }

    /**
     * Unchecked, so it can leave TimeZoneLoader.fetchServerTime and surface as the error of the
     * Single from loadServerTime.
     */
    public static class TimeZoneException extends RuntimeException {

    }

    /**
     * Declared as throwing Exception so that it and its sibling helpers fit RxJava's Consumer when
     * passed to doOnSuccess.
     */
    private static void storeTimeZone(TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            OrderDataManager.getInstance().setTimeZone(timeZoneInfo);
        }
    }

    private static void applyTimeZone(OrderBundle orderBundle, TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            orderBundle.setTrip(timeZoneInfo);
        }
    }

    private void applyDeviceTimeZone(TimeZoneInfo timeZoneInfo) {
        TimeZoneUtils.updateOrderTimeZone(timeZoneInfo);
    }

    private static void updateOrderTimeZone(TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            Order order = OrderManager.getInstance().getOrder();

            if (order != null) {
                order.setVehicleInfo(timeZoneInfo);
            }
        }
    }

    /**
     * Builds the text from the device locale's time format, a space, then its date format, and
     * inserts it into the pre-order string resource.
     */
    private String formatPreOrderTime(Date date) {
        return TaxophoneApplication.getInstance().getString(R.string.requirements_views_pre_order_time_format,
                DateFormat.getTimeFormat(TaxophoneApplication.getInstance()).format(date) +
                        " " + DateFormat.getDateFormat(TaxophoneApplication.getInstance()).format(date));
    }

    /**
     * The draft changes only when one is selected. TimeZoneUtils.updateOrderTimeZone runs before
     * setVehicle.
     */
    private void applyToOrder(TimeZoneInfo timeZoneInfo) throws Exception {
        if (timeZoneInfo != null) {
            DraftOrder order = OrderManager.getInstance().getSelection();

            if (order != null) {
                applyDeviceTimeZone(timeZoneInfo);
                order.setVehicle(timeZoneInfo);
            }
        }
    }

    private void setServerTime(Date serverTime) throws Exception {
        this.serverTime = serverTime;

        Date refTime = new Date();
        // Offset in fractional hours, positive when the server is ahead. A server reading 90
        // minutes ahead of the device gives 5,400,000 / 3,600,000.0 = 1.5. refTime is taken after
        // the response arrives, so request latency is part of the offset.
        this.hoursOffset = (serverTime.getTime() - refTime.getTime()) / 3600000.0;
    }

    private int getServerOffsetMinutes() {
        // A server setting of 3 gives 180 minutes.
        return TimeZoneLoader.getServerTimeZone() * 60;
    }

    /**
     * Returns the zone already stored on the bundle with no network call. Otherwise it geocodes
     * the first address and stores the result with setTrip, so later calls reuse it.
     */
    public Single<TimeZoneInfo> formatTimeZone(OrderBundle orderBundle) {
        TimeZoneInfo savedTimeZone = orderBundle.getTrip();

        if (savedTimeZone != null) {
            return Single.just(savedTimeZone);
        }

        return TimeZoneLoader.getOrderTimeZone(orderBundle)
                .doOnSuccess(timeZoneInfo -> {
                    applyTimeZone(orderBundle, timeZoneInfo);
                });
    }

    public String formatTimeZone(TimeZoneInfo timeZoneInfo) {
        return TimeZoneUtils.formatTimeZone(timeZoneInfo);
    }

    public String formatOrderDate(DraftOrder order, boolean toVehicleTime) {
        return TimeZoneUtils.formatOrderDate(order, toVehicleTime);
    }

    public Calendar roundToFiveMinutes(Calendar calendar) {
        return TimeZoneUtils.roundUpToFiveMinutes(calendar);
    }

    public Calendar toCalendarWithOffset(Date date, TimeZoneInfo timeZoneInfo) {
        return TimeZoneUtils.toCalendarWithZone(date, timeZoneInfo);
    }

    public Date toLocalTime(Date date) {
        return TimeZoneUtils.addOffset(date, hoursOffset);
    }

    public Date toCalendarWithOffset(Date date, Order order) {
        return TimeZoneUtils.applyOrderTimeZone(date, order);
    }

    public TimeZoneInfo getTimeZoneFromOrder(Order order) {
        return TimeZoneLoader.getTimeZoneFromOrder(order);
    }

    public TimeZoneInfo getTimeZoneFromAddresses(ru.zenrenix.taxophone.provider.driver.model.OrderBundle route) {
        return TimeZoneLoader.getTimeZoneFromAddresses(route);
    }

    public int getCalendarOffset(Calendar calendar) {
        return TimeZoneUtils.getOffsetMinutes(calendar);
    }

    public Single<Date> loadServerTime() {
        // fromCallable defers the blocking request until subscription and turns a
        // TimeZoneException into onError; in that case the stored offset stays unchanged.
        return Single.fromCallable(() -> TimeZoneLoader.fetchServerTime())
                .doOnSuccess(date -> {
                    setServerTime(date);
                });
    }

    /**
     * Mirror of toLocalTime, passing the same hoursOffset to subtractOffset instead of addOffset.
     */
    public Date toServerTime(Date deviceTime) {
        return TimeZoneUtils.subtractOffset(deviceTime, hoursOffset);
    }

    public Single<TimeZoneInfo> loadOrderTimeZone() {
        // The draft's first stop is read at subscription. The result is applied only if a draft is
        // still selected.
        return TimeZoneLoader.loadDeviceTimeZone()
                .doOnSuccess(this::applyToOrder);
    }

    public String formatLocalTime(Date dateTime) {
        // Shifts the time with toServerTime on the singleton's offset, then formats it as
        // pre-order text.
        return formatPreOrderTime(getInstance().toServerTime(dateTime));
    }

    public Date toOrderTimeZone(Date calendar) {
        return TimeZoneUtils.toDeviceTime(calendar);
    }

    public boolean isServerTimeExpired() {
        return TimeZoneUtils.isServerTimeExpired(serverTime);
    }

    public TimeZoneInfo getCurrentTimeZone() {
        // Fallback zone built only from the server offset setting. TimeZoneLoader returns it
        // whenever no address or geocoder reply is available.
        return new TimeZoneInfo(getServerOffsetMinutes());
    }

    public Single<TimeZoneInfo> loadTimeZone() {
        // On success, writes the zone to the active order if there is one.
        return TimeZoneLoader.loadOrderTimeZone()
                .doOnSuccess(TimeZoneManager::updateOrderTimeZone);
    }

    public Single<TimeZoneInfo> loadInfo() {
        // On success, stores the zone in OrderDataManager.
        return TimeZoneLoader.loadAddressTimeZone()
                .doOnSuccess(TimeZoneManager::storeTimeZone);
    }

    public Calendar getServerCalendar() {
        return TimeZoneUtils.toOrderCalendar(serverTime, hoursOffset);
    }

}
