package ru.zenrenix.taxophone.provider.news;

import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class NewsPreferences {

    private static final String UNREAD_COUNT_KEY = "NewsUnreadCount";

    public static long getUnreadCount(String key) {
        return PreferencesStore.getLongPref(UNREAD_COUNT_KEY + key, 0L);
    }

    public static void setUnreadCount(String key, long count) {
        PreferencesStore.putLongPref(UNREAD_COUNT_KEY + key, count);
    }

    public static void decrementUnreadCount(String key) {
        long count = getUnreadCount(key);
        if (count > 0) {
            setUnreadCount(key, count - 1);
        }
    }
}
