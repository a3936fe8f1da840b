/*
 * Adjusts crew route data for an order. clampDateString keeps a compact date string from lagging
 * more than one minute behind the current time. mergeRouteTracks carries the coordinate history of
 * one order's crew over to another order and appends the newer crew update's points. It then
 * rescales the combined key points with scaleRouteDurations, using the last request round-trip
 * time kept in OrderManager. All three methods are static and keep no state of their own.
 */
package ru.zenrenix.taxophone.provider.order_provider.remote;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crewinfo.model.CrewUpdate;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.util.DateUtils;

public class OrderRouteTracker {

    /**
     * The input is parsed and converted to server time before it is compared with now. If it lags
     * by more than a minute it is replaced by the current time minus one minute, e.g. now 12:00:00
     * and input 11:58:00 gives 11:59:00; otherwise the original text is returned untouched.
     */
    public static String clampDateString(String userDateValueText) {
        Date userDate = DateUtils.parseCompactDate(userDateValueText);
        Date userDateOnServer = TimeZoneManager.getInstance().toServerTime(userDate);

        Date serverDate = new Date();

        // Время не может отставать от текущего больше чем на минуту
        long localTime = serverDate.getTime();
        long checkValueTime = userDateOnServer.getTime();
        long desideTime = 60 * 1000; // 1 минута
        long differenceTime = localTime - checkValueTime;
        if (differenceTime > desideTime) {
            Date newDate = new Date();
            newDate.setTime(localTime - desideTime);
            userDateValueText = DateUtils.formatCompact(newDate);
        }

        return userDateValueText;
    }

    public static void scaleRouteDurations(Queue<KeyPoint> pointQueue,
                                           float durationMax,
                                           long durationExpand) {
        // Если коллекция ключевых точек маршрута отсутствует, нет необходимости выполнения работы
        if (pointQueue == null)
            return;

        // Вычисление продолжительности маршрута в исходном состоянии
        long srcDuration = 0;

        // Null entries are skipped when summing, so only non-null points count toward srcDuration.
        for (KeyPoint point : pointQueue) {
            if (point != null) {
                srcDuration += point.getDuration();
            }
        }

        // Добавка к продолжительности каждой точки
        long grid = durationExpand / (pointQueue.size() > 2 ? pointQueue.size() - 1 : 1);

        // Обработка точек
        if (srcDuration > 0 && srcDuration < durationMax) {
            float durationFactor = durationMax / srcDuration;

            for (KeyPoint point : pointQueue) {
                point.setDuration((long) (point.getDuration() * durationFactor));
                point.setDuration(point.getDuration() + grid);
            }
        } else if (srcDuration > 0 && srcDuration > durationMax * 1.25 && pointQueue.size() > 2) {
            float durationFactor = durationMax / srcDuration;

            for (KeyPoint point : pointQueue) {
                point.setDuration((long) (point.getDuration() * durationFactor));
                point.setDuration(point.getDuration() + grid);
            }
        }
    }

    /**
     * Returns without changes when either order is null or either crew is missing or not valid.
     */
    public static void mergeRouteTracks(Order orderOrigin, Order orderAppend) {
        //region Валидация
        if (orderOrigin == null)
            return;

        if (orderAppend == null)
            return;

        Crew crewInfoOrigin = orderOrigin.getCrewInfo();
        if (crewInfoOrigin == null || !crewInfoOrigin.isValid())
            return;

        Crew crewInfoAppend = orderAppend.getCrewInfo();
        if (crewInfoAppend == null || !crewInfoAppend.isValid())
            return;
        //endregion

        //region Перемещение маршрута из одного заказа в другой
        CrewUpdate crewUpdateAppend = orderAppend.getCrewRecord();

        Queue<KeyPoint> keyPointQueueOrigin = crewInfoOrigin.getCoordinateHistory();

        if (crewUpdateAppend != null) {
            List<KeyPoint> keyPointListAppend = crewUpdateAppend.getCoords();
            if (keyPointListAppend != null) {
                for (KeyPoint point : keyPointListAppend) {
                    // contains relies on KeyPoint equality, so points already in the history are
                    // not added twice and arrival order is kept.
                    if (!keyPointQueueOrigin.contains(point)) {
                        keyPointQueueOrigin.offer(point);
                    }
                }

                if (!keyPointListAppend.isEmpty()) {
                    KeyPoint pointLast = keyPointListAppend.get(keyPointListAppend.size() - 1);
                    // A last point with latitude or longitude 0.0 is treated as having no position
                    // and does not move the appended crew.
                    if (pointLast != null && pointLast.getLatitude() != 0.0 && pointLast.getLongitude() != 0.0) {
                        crewInfoAppend.setLatitude(pointLast.getLatitude());
                        crewInfoAppend.setLongitude(pointLast.getLongitude());
                    }
                }
            }
        }
        //endregion

        //region Трансформация маршрута
        AvailableCrewCache.getInstance().cancelQueue(keyPointQueueOrigin);

        // Масштабирование продолжительностей точек маршрута
        scaleRouteDurations(
                keyPointQueueOrigin,
                10 * 1000,
                OrderManager.getInstance().getTimestamp()
        );

        // Обновление маршрута
        crewInfoAppend.setCoordinateHistory(keyPointQueueOrigin);
        //endregion
    }
}
