/*
 * Reads the about-app text from the ConfigManager singleton under key about_app, on each call.
 */
package ru.zenrenix.taxophone.provider.serverdata.sync;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class AboutApp {

    public static String getAboutApp() {
        return ConfigManager.getInstance().getString("about_app");
    }
}
