package ru.zenrenix.taxophone.provider.config.helpers;

import ru.zenrenix.taxophone.provider.cache4.CacheManager;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;

public class ConfigStorage {
    private io.reactivex.g.a_2<ConfigData> subject;
    private ConfigData current;

    public ConfigStorage() {
        subject = io.reactivex.g.a_2.j();
        current = CacheManager.getInstance().getConfig();
        if (current != null)
            subject.b_(current);
    }

    public static void saveToPrefs(ConfigData data) {
        CacheManager.getInstance().saveConfig(data);
    }

    public io.reactivex.g.a_2<ConfigData> getSubject() {
        return subject;
    }

    public ConfigData getCurrent() {
        if (current == null) {
            current = CacheManager.getInstance().getConfig();
        }
        return current;
    }

    public void setCurrent(ConfigData data) {
        this.current = data;
        if (current != null) {
            subject.b_(current);
        }
    }

    public void clear() {
        CacheManager.getInstance().reset();
        current = null;
    }
}
