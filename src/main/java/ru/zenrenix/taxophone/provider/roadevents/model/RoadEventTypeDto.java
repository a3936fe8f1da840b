package ru.zenrenix.taxophone.provider.roadevents.model;

import com.google.gson.annotations.SerializedName;

public class RoadEventTypeDto {

    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("severity")
    private int severity;

    @SerializedName("code")
    private int code;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSeverity() {
        return severity;
    }

    public int getCode() {
        return code;
    }
}
