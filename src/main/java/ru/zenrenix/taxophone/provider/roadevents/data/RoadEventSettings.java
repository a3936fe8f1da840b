/*
 * Reads the "use_road_events" flag from ConfigManager on every call; the value is not cached.
 */
package ru.zenrenix.taxophone.provider.roadevents.data;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class RoadEventSettings {

    public boolean isRoadEventsEnabled() {
        return ConfigManager.getInstance().getBoolean("use_road_events");
    }
}
