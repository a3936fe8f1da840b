package ru.zenrenix.taxophone.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void serverTimestampsRoundTrip() {
        Date date = DateUtils.parseTimestamp("20261211093015");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        assertEquals(2026, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, calendar.get(Calendar.MONTH));
        assertEquals(9, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals("20261211093015", DateUtils.formatCompact(date));
    }

    @Test
    public void isoOffsetsBecomeSignedMinutes() {
        assertEquals(180, DateUtils.parseTimeZoneOffset("2026-12-11T09:30:15+03:00").getOffset());
        assertEquals(-330, DateUtils.parseTimeZoneOffset("2026-12-11T09:30:15-05:30").getOffset());
        assertEquals(0, DateUtils.parseTimeZoneOffset("not a date").getOffset());
        Calendar calendar = DateUtils.parseIsoCalendar("2026-12-11T09:30:15-05:30");
        assertEquals(9, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, calendar.get(Calendar.MINUTE));
    }

    @Test
    public void periodWithoutEndIsOpen() {
        Date begin = new Date(1000);
        Date end = new Date(3000);
        assertTrue(DateUtils.isWithin(new Date(2000), begin, end));
        assertFalse(DateUtils.isWithin(new Date(4000), begin, end));
        assertTrue(DateUtils.isWithin(new Date(4000), begin, null));
        assertFalse(DateUtils.isWithin(new Date(2000), null, end));
    }
}
