/*
 * Returns the configured comma-separated language codes that LocaleManager removes from the
 * selectable list.
 */
package ru.zenrenix.taxophone.provider.locale.data;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

public class ExcludedLanguages {

    public static String getExcludedLanguages() {
        return ConfigManager.getInstance().getString("exclude_languages");
    }

}
