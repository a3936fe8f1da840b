/*
 * Exposes guide and discount screen settings from the config manager. Image URLs and screen lists
 * pass through GuideAssets, so each can carry the cached asset file name found under the same key
 * in the options JSON.
 */
package ru.zenrenix.taxophone.provider.guide;

import java.util.List;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class GuideSettings {

    public static boolean isEnabled() {
        return ConfigManager.getInstance().getBoolean("guide_screens_enabled");
    }

    public static List<String> getScreens() {
        // Blank entries are dropped, and a null list from config stays null.
        return GuideAssets.resolveAssets(ConfigManager.getInstance().getSourceList("guide_screens"));
    }

    public static String getBackgroundImage() {
        return GuideAssets.resolveAssetUrl(ConfigManager.getInstance().getString("guide_screens_background"), "guide_screens_background");
    }

    public static boolean isDiscountEnabled() {
        return ConfigManager.getInstance().getBoolean("enable_discount");
    }

    public static String getDiscountImage() {
        return GuideAssets.resolveAssetUrl(ConfigManager.getInstance().getString("discount_image"), "discount_image");
    }

    public static String getDiscountBackgroundImage() {
        return GuideAssets.resolveAssetUrl(ConfigManager.getInstance().getString("discount_background_image"), "discount_background_image");
    }

    public static int getDiscountDaysCycle() {
        return ConfigManager.getInstance().getInt("discount_days_cycle");
    }

}
