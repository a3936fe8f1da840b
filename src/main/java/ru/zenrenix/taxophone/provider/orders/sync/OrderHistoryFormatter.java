/*
 * Turns order finish times from the compact server pattern "yyyyMMddHHmmss" into history item
 * titles, and sorts history orders newest first. The title and the comparator both parse that
 * pattern in the US locale. The comparator builds its parser once, when it is created, and reuses
 * it for every comparison. Each title call builds new formatters. A missing or unparseable time
 * gives a null title, and such orders sort after every dated order.
 */
package ru.zenrenix.taxophone.provider.orders.sync;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order.OrderInfo;

/**
 * Форматирует заголовки и сравнение заказов из истории.
 */
public class OrderHistoryFormatter {

    /**
     * If either order is null, the method returns 0, so null entries compare as equal to anything.
     */
    private static int compareByDate(SimpleDateFormat sdf, OrderInfo orderInfo, OrderInfo o) {
        if (null != orderInfo && null != o) {
            Date orderDate;
            Date secOrderDate;
            orderDate = parseFinishTime(sdf, orderInfo.getFinishTime());
            secOrderDate = parseFinishTime(sdf, o.getFinishTime());
            if (null == orderDate || null == secOrderDate) {
                // заказы без даты идут в конце
                if (orderDate == secOrderDate) {
                    return 0;
                }
                // For example, if the first order has no date and the second has one, the result
                // is 1 and the first order goes later.
                return null == orderDate ? 1 : -1;
            }

            // перевернул для сортировки в порядке убывания
            return secOrderDate.compareTo(orderDate);

        } else {
            return 0;
        }
    }

    /**
     * A ParseException is turned into null, so a malformed time is treated the same as a missing
     * one.
     */
    private static Date parseFinishTime(SimpleDateFormat sdf, String finishTime) {
        if (null == finishTime) {
            return null;
        }
        try {
            return sdf.parse(finishTime);
        } catch (ParseException e) {
            return null;
        }
    }

    private SimpleDateFormat createServerDateFormat() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }

    private SimpleDateFormat createDisplayDateFormat() {
        // The display pattern puts two spaces between the date and the time.
        return new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.getDefault());
    }

    public String formatHistoryTitle(String finishTime) {
        if (TextUtils.isEmpty(finishTime)) {
            return null;
        }

        SimpleDateFormat serverFormat = createServerDateFormat();
        SimpleDateFormat displayFormat = createDisplayDateFormat();

        try {
            Date orderDate = serverFormat.parse(finishTime);
            // The formatted date goes into the localized title string. A parse failure returns
            // null instead of a title.
            return String.format(TaxophoneApplication.getInstance().getString(R.string.activity_orders_history_item_title), displayFormat.format(orderDate));
        } catch (ParseException e) {
            return null;
        }
    }

    public Comparator<OrderInfo> dateComparator() {
        SimpleDateFormat sdf = createServerDateFormat();
        return (OrderInfo o1, OrderInfo o2) -> compareByDate(sdf, o1, o2);
    }
}
