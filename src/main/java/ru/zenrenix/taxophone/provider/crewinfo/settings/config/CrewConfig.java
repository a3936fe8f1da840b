/*
 * Reads crew-related settings by key from the shared ConfigManager instance on every call, so each
 * getter reflects the current configuration rather than a cached copy. Most numeric getters clamp
 * negatives to zero. The two filter getters return their values unchanged.
 */
package ru.zenrenix.taxophone.provider.crewinfo.settings.config;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class CrewConfig {

    public static boolean isAddDriversToFavoritesAllowed() {
        return ConfigManager.getInstance().getBoolean("allow_add_drivers_to_favorites");
    }

    public static boolean isAddDriversToBlacklistAllowed() {
        return ConfigManager.getInstance().getBoolean("allow_add_drivers_to_blacklist");
    }

    public static String getPositiveFeedbackText() {
        return ConfigManager.getInstance().getString("positive_feedback_text");
    }

    public static String getAddDriverToFavoritesText() {
        return ConfigManager.getInstance().getString("add_driver_to_favorites_text");
    }

    public static String getNegativeFeedbackText() {
        return ConfigManager.getInstance().getString("negative_feedback_text");
    }

    public static boolean isChooseCrewAllowed() {
        return ConfigManager.getInstance().getBoolean("allow_choose_crew");
    }

    public static boolean isShowDriversRating() {
        return ConfigManager.getInstance().getBoolean("show_drivers_rating");
    }

    public static boolean isShowCarsOnSelectionScreen() {
        return ConfigManager.getInstance().getBoolean("show_cars_on_selection_screen");
    }

    public static boolean isCollapseVehicleList() {
        return ConfigManager.getInstance().getBoolean("collapse_vehicle_list");
    }

    public static boolean isCarPhotoAllowed() {
        return ConfigManager.getInstance().getBoolean("car_photo_allowed");
    }

    public static boolean isShowAllCrewsOnMainScreen() {
        return ConfigManager.getInstance().getBoolean("show_all_crews_on_main_screen");
    }

    public static long getCoordinatesUpdateInterval() {
        // Multiplies the configured value by 1000 in int arithmetic, then widens it to long, so 5
        // becomes 5000. A setting of -3 gives -3000, which Math.max raises to 0.
        return Math.max(ConfigManager.getInstance().getInt("update_interval_coordinates_on_main_screen") * 1000, 0L);
    }

    public static int getMaxDriverMap() {
        // A negative setting such as -2 comes back as 0, so callers never see a count below zero.
        return Math.max(ConfigManager.getInstance().getInt("max_driver_map"), 0);
    }

    public static boolean isDriverPhotoAllowed() {
        return ConfigManager.getInstance().getBoolean("driver_photo_allowed");
    }

    public static double getCrewDisplayRadius() {
        // Clamped the same way, so -1.5 becomes 0.0 while 2.5 is returned unchanged.
        return Math.max(ConfigManager.getInstance().getDouble("crew_display_radius"), 0.0);
    }

    /**
     * Unlike the numeric getters above, the filter values get no lower bound and may be negative.
     */
    public static int getCrewStateFilter() {
        return ConfigManager.getInstance().getInt("crew_state_filter");
    }

    public static int getCrewClassFilter() {
        return ConfigManager.getInstance().getInt("crew_class_filter");
    }
}
