/*
 * Reads the server time zone integer from the shared configuration key server_time_zone.
 */
package ru.zenrenix.taxophone.provider.timezone.util;

import ru.zenrenix.taxophone.provider.config.ConfigManager;

class ServerTimeZoneSetting {

    static int getServerTimeZone() {
        return ConfigManager.getInstance().getInt("server_time_zone");
    }
}
