/*
 * Value type for a time zone name and UTC offset, filled by Gson from "timezone" and "utc_offset"
 * or built directly. Ordering and equality both use only the offset, so zones with different names
 * but the same offset compare as 0 and are equal.
 */
package ru.zenrenix.taxophone.provider.timezone2;

import com.google.gson.annotations.SerializedName;

public class TimeZoneInfo implements Comparable
{
    /**
     * Built by the private constructor, so its name is null and its offset is 0, and it equals any
     * zone with offset 0.
     */
    public static TimeZoneInfo UNKNOWN = new TimeZoneInfo();

    @SerializedName("timezone")
    private String zoneName;

    @SerializedName("utc_offset")
    private int offset;

    private TimeZoneInfo()
    {
    }

    public TimeZoneInfo(int offset)
    {
        this.offset = offset;
    }

    public TimeZoneInfo(String name, int offset)
    {
        this.zoneName = name;
        this.offset = offset;
    }

    public String getZoneName()
    {
        return zoneName;
    }

    public int getOffset()
    {
        return offset;
    }

    /**
     * Returns only the sign, with no subtraction. Example: 10800 against -3600 returns 1. A null
     * argument throws NullPointerException.
     */
    public int compareOffset(TimeZoneInfo another)
    {
        if (this.offset > another.getOffset())
        {
            return 1;
        }

        if (another.getOffset() > this.offset)
        {
            return -1;
        }

        return 0;
    }
    /**
     * Raw Comparable: a non-TimeZoneInfo argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o)
    {
        return compareOffset((TimeZoneInfo) o);
    }

    @Override
    public boolean equals(Object o)
    {

        if (!(o instanceof TimeZoneInfo))
        {
            return false;
        }

        TimeZoneInfo another = (TimeZoneInfo) o;

        return another.offset == this.offset;
    }

    @Override
    public String toString()
    {
        return "TimeZone: " + this.zoneName + " offset: " + this.offset;
    }
}
