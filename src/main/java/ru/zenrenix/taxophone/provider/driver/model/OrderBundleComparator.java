/*
 * Orders bundles by start time, with null bundles placed last and each start time shifted by the
 * difference between its own zone offset and the current zone offset from TimeZoneManager.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import java.util.Calendar;
import java.util.Comparator;

import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.provider.timezone2.TimeZoneInfo;
import ru.zenrenix.taxophone.util.DateUtils;

public class OrderBundleComparator implements Comparator<OrderBundle> {
    @SuppressWarnings("WeakerAccess")
    public int compareStartTimes(OrderBundle bundle1, OrderBundle bundle2) {
        if (bundle1 == null && bundle2 == null) {
            return 0;
        } else if (bundle1 == null) {
            return 1;
        } else if (bundle2 == null) {
            return -1;
        }

        TimeZoneInfo currentTimeZoneInfo = TimeZoneManager.getInstance().getCurrentTimeZone();

        Calendar bundle1Date = DateUtils.parseIsoCalendar(bundle1.getStartTime());
        Calendar bundle2Date = DateUtils.parseIsoCalendar(bundle2.getStartTime());

        // Offsets are added as minutes: a bundle zone offset 180 and current offset 120 move its
        // start time 60 minutes later before comparison; a bundle without a zone is compared as
        // parsed.
        if (bundle1.getTimeZone() != null && bundle1.getTimeZone() != currentTimeZoneInfo) {
            bundle1Date.add(Calendar.MINUTE, bundle1.getTimeZone().getOffset() - currentTimeZoneInfo.getOffset());
        }

        if (bundle2.getTimeZone() != null && bundle2.getTimeZone() != currentTimeZoneInfo) {
            bundle2Date.add(Calendar.MINUTE, bundle2.getTimeZone().getOffset() - currentTimeZoneInfo.getOffset());
        }

        return bundle1Date.compareTo(bundle2Date);
    }

    /**
     * Delegates so sorting and direct calls share one rule.
     */
    @Override
    public int compare(OrderBundle bundle1, OrderBundle bundle2) {
        return compareStartTimes(bundle1, bundle2);
    }
}
