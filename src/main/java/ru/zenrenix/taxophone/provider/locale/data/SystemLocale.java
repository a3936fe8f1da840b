/*
 * Returns the device's language code from system resources, independent of the app's chosen
 * locale.
 */
package ru.zenrenix.taxophone.provider.locale.data;

import android.content.res.Resources;

public class SystemLocale {

    public static String getSystemLanguage() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

}
