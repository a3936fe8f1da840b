/*
 * Work type from JSON with id, name and default duration, plus a duration chosen on the client and
 * set through setDuration.
 */
package ru.zenrenix.taxophone.provider.driver.model;

import com.google.gson.annotations.SerializedName;

public class WorkType {

    @SerializedName("id")
    private int id;
    @SerializedName("default_duration")
    private int defaultDuration;
    @SerializedName("name")
    private String name;

    /**
     * Starts at 0 until setDuration is called; OrderBundleDraft sends this value, not the default.
     */
    private int duration;

    public int getId() {
        return id;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDefaultDuration() {
        return defaultDuration;
    }

    public int getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }

    /**
     * Work types are equal by id alone, so a copy with another chosen duration still matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WorkType that = (WorkType) o;

        return id == that.id;
    }

    @Override
    public String toString() {
        return "WorkType{id=" + id + ", defaultDuration=" + defaultDuration + ", duration=" + duration + ", name='" + name + "'}";
    }
}
