/*
 * Exposes order-related feature switches and limits from ConfigManager, one config key per method.
 * Nothing is cached: every call asks ConfigManager.getInstance() again, so callers see changed
 * configuration on their next call. Most methods return the raw boolean, int or string. A few turn
 * an int into a flag, substitute a default or clamp a value into a usable range, and those rules
 * are described where they apply.
 */
package ru.zenrenix.taxophone.provider.order_provider.helpers.settings;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class OrderSettings {

    /**
     * app_mode 0 means the default mode and 1 the alternative mode; any other value makes both
     * this and isAlternativeAppMode return false.
     */
    public static boolean isDefaultAppMode() {
        return ConfigManager.getInstance().getInt("app_mode") == 0;
    }

    public static boolean isAlternativeAppMode() {
        return ConfigManager.getInstance().getInt("app_mode") == 1;
    }

    public static boolean isPrevDisplayEnabled() {
        return ConfigManager.getInstance().getBoolean("enable_prev_display");
    }

    public static boolean useCalcOrderCost() {
        return ConfigManager.getInstance().getBoolean("use_calc_order_cost");
    }

    public static boolean isEstimateFinal() {
        return ConfigManager.getInstance().getBoolean("estimate_is_final");
    }

    /**
     * A value of 0 is replaced by 30 days; any other value, including a negative one, is returned
     * unchanged.
     */
    public static int getPriorOrderDaysBeforeLimit() {
        int daysCount = ConfigManager.getInstance().getInt("prior_order_days_before_limit");
        if (daysCount == 0) {
            daysCount = 30;
        }

        return daysCount;
    }

    public static boolean usePriorOrders() {
        return ConfigManager.getInstance().getBoolean("use_prior_orders");
    }

    public static boolean useOrderComment() {
        return ConfigManager.getInstance().getBoolean("use_order_comment");
    }

    public static boolean useStops() {
        return ConfigManager.getInstance().getBoolean("use_stops");
    }

    public static boolean useDestination() {
        return ConfigManager.getInstance().getBoolean("use_destination");
    }

    public static boolean isDestinationRequired() {
        return ConfigManager.getInstance().getBoolean("destination_required");
    }

    /**
     * entrance_field acts as a three-way switch: 0 hides the field, 1 shows it as required, and
     * any other value such as 2 shows it as optional, because this method tests for non-zero while
     * isEntranceFieldRequired tests for exactly 1.
     */
    public static boolean isEntranceFieldShown() {
        return ConfigManager.getInstance().getInt("entrance_field") != 0;
    }

    public static boolean isEntranceFieldRequired() {
        return ConfigManager.getInstance().getInt("entrance_field") == 1;
    }

    public static boolean allowEmptyRequiredAddresses() {
        return ConfigManager.getInstance().getBoolean("allow_empty_required_addresses");
    }

    public static boolean allowUnrecognizedRequiredAddresses() {
        return ConfigManager.getInstance().getBoolean("allow_unrecognized_required_addresses");
    }

    public static boolean allowUnrecognizedOptionalAddresses() {
        return ConfigManager.getInstance().getBoolean("allow_unrecognized_optional_addresses");
    }

    public static boolean notifySourceAddressNotRecognized() {
        return ConfigManager.getInstance().getBoolean("notify_source_address_not_recognized");
    }

    /**
     * The format string is returned exactly as configured, with no default substituted.
     */
    public static String getDistanceFormat() {
        return ConfigManager.getInstance().getString("distance_format");
    }

    public static boolean useMilesAndFeet() {
        return ConfigManager.getInstance().getBoolean("use_miles_and_feet");
    }

    public static boolean isPriorOrderNotGuaranteed() {
        return ConfigManager.getInstance().getBoolean("prior_order_not_guaranted");
    }

    public static boolean useConnectClientAndDriver() {
        return ConfigManager.getInstance().getBoolean("use_connect_client_and_driver");
    }

    /**
     * Clamped to at least one, so 0 or -3 become 1 while 4 stays 4; callers therefore always get a
     * positive limit.
     */
    public static int getSimultaneousOrdersLimit() {
        int simultaneousOrderCount = ConfigManager.getInstance().getInt("simultaneous_orders");
        if (simultaneousOrderCount < 1) {
            simultaneousOrderCount = 1;
        }

        return simultaneousOrderCount;
    }

    public static boolean useSimultaneousOrders() {
        return ConfigManager.getInstance().getBoolean("use_simultaneous_orders");
    }

    public static boolean useFlightNumber() {
        return ConfigManager.getInstance().getBoolean("use_flight_number");
    }

    public static boolean notifyNoCarsFoundInCurrentCrewGroup() {
        return ConfigManager.getInstance().getBoolean("notify_no_cars_found_in_current_crew_group");
    }

    /**
     * Math.max raises negative values to 0, e.g. -15 gives 0 while 20 stays 20, so the result is
     * never negative.
     */
    public static int getMinTimeLimitForPriorOrder() {
        int configValue = ConfigManager.getInstance().getInt("min_time_limit_for_prior_order");
        configValue = Math.max(configValue, 0);

        return configValue;
    }

    public static boolean isDisplayTimeOnFeedMarker() {
        return ConfigManager.getInstance().getBoolean("display_time_on_feed_marker");
    }

    public static boolean isOrderFriendDisabled() {
        return ConfigManager.getInstance().getBoolean("disable_order_friend");
    }

    public static boolean useLinksSharing() {
        return ConfigManager.getInstance().getBoolean("use_links_sharing");
    }

    public static boolean isOrderEditEnabled() {
        return ConfigManager.getInstance().getBoolean("use_order_update");
    }

    public static boolean isTipsEnabled() {
        return ConfigManager.getInstance().getBoolean("use_tips");
    }

    /**
     * Returned as configured, with no default or clamping, unlike the limits above.
     */
    public static int getSearchTimeoutSeconds() {
        return ConfigManager.getInstance().getInt("crew_search_timeout");
    }

    /**
     * Inverts the disable_ flag, so the trip cost is shown unless the config sets that flag to
     * true.
     */
    public static boolean isTripCostOnCompletionScreenEnabled() {
        return !ConfigManager.getInstance().getBoolean("disable_trip_cost_on_completion_screen");
    }
}
