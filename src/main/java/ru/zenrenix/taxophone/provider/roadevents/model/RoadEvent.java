/*
 * Road event model built from a RoadEventDto. Timestamps are parsed to Date, the coordinates are
 * wrapped in a GeoPoint, and the type id is resolved to a RoadEventType through RoadEventManager.
 */
package ru.zenrenix.taxophone.provider.roadevents.model;

import android.text.TextUtils;

import java.util.Date;

import ru.zenrenix.taxophone.provider.roadevents.RoadEventManager;
import ru.zenrenix.taxophone.util.DateUtils;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;

public class RoadEvent {

    private long id;
    private RoadEventType type;
    private Date startTime;
    private Date finishTime;
    private GeoPoint location;
    private String comment;

    public RoadEvent(RoadEventDto roadEventDto) {
        // A null DTO leaves every field at its default: id 0, and null type, times, location and
        // comment.
        if (roadEventDto != null) {
            id = roadEventDto.getId();
            // The type is looked up at construction time, so it reflects whatever types
            // RoadEventManager holds at that moment.
            type = RoadEventManager.getInstance().findRoadEventType(roadEventDto.getTypeId());

            // A null or empty timestamp leaves the time null instead of being parsed.
            if (!TextUtils.isEmpty(roadEventDto.getStartTime())) {
                startTime = DateUtils.parseTimestamp(roadEventDto.getStartTime());
            }

            if (!TextUtils.isEmpty(roadEventDto.getFinishTime())) {
                finishTime = DateUtils.parseTimestamp(roadEventDto.getFinishTime());
            }

            location = new GeoPoint(roadEventDto.getLatitude(), roadEventDto.getLongitude());
            comment = roadEventDto.getComment();
        }
    }

    public long getId() {
        return id;
    }

    public RoadEventType getType() {
        return type;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public String getComment() {
        return comment;
    }
}
