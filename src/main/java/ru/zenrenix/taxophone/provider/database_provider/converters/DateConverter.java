/*
 * Converts a Date to epoch milliseconds and back, mapping null to null both ways; 0L gives the
 * epoch instant.
 */
package ru.zenrenix.taxophone.provider.database_provider.converters;

import java.util.Date;

public class DateConverter {

    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }
}
