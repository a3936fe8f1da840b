/*
 * Keeps the current ConfigData in memory, backed by CacheManager, and publishes each non-null
 * value on a BehaviorProcessor. The constructor fills both from the cache. getCurrent tries the
 * cache again while memory is empty, and setCurrent replaces the value and emits it.
 */
package ru.zenrenix.taxophone.provider.config.helpers;

import ru.zenrenix.taxophone.provider.cache4.CacheManager;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;

public class ConfigStorage {
    private io.reactivex.processors.BehaviorProcessor<ConfigData> subject;
    private ConfigData current;

    public ConfigStorage() {
        subject = io.reactivex.processors.BehaviorProcessor.create();
        current = CacheManager.getInstance().getCurrentOptions();
        if (current != null)
            subject.onNext(current);
    }

    public static void saveToPrefs(ConfigData data) {
        CacheManager.getInstance().saveCurrentOptions(data);
    }

    public io.reactivex.processors.BehaviorProcessor<ConfigData> getSubject() {
        return subject;
    }

    public ConfigData getCurrent() {
        if (current == null) {
            current = CacheManager.getInstance().getCurrentOptions();
        }
        return current;
    }

    public void setCurrent(ConfigData data) {
        this.current = data;
        // Setting null clears memory without emitting anything, so subscribers keep the last
        // config.
        if (current != null) {
            subject.onNext(current);
        }
    }

    public void clear() {
        CacheManager.getInstance().reset();
        // Nothing is emitted here either; a later getCurrent reads again whatever the cache holds
        // after the reset.
        current = null;
    }
}
