/*
 * Owns the app's remote configuration. load fetches it over the network, marks it network-valid,
 * saves it to the cache and makes it current, which pushes it to observers of
 * observeCustomization. The BehaviorProcessor comes from ConfigStorage, so every change made
 * through the storage reaches the same stream, and new subscribers get the latest config. Typed
 * getters read keys from the current config and return 0, false, null or an empty list when
 * nothing is loaded or cached.
 */
package ru.zenrenix.taxophone.provider.config;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;
import ru.zenrenix.taxophone.provider.config.helpers.ConfigFetcher;
import ru.zenrenix.taxophone.provider.config.helpers.ConfigStorage;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class ConfigManager {
    private final io.reactivex.processors.BehaviorProcessor<ConfigData> configSubject;
    private static ConfigManager instance;
    private ConfigStorage storage;

    private ConfigManager() {
        storage = new ConfigStorage();
        configSubject = storage.getSubject();
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    public Completable load() {
        // The log line is written when load is called, not when the returned Completable is
        // subscribed.
        AppLogger.getInstance().logTaggedMessage(ConfigManager.class, "LOADING", "I started");
        // If fetch returns null, the Maybe completes empty and store is skipped; an exception from
        // fetch becomes the Completable's error.
        return Maybe.fromCallable(ConfigFetcher::fetch)
            .map(this::store).ignoreElement();
    }

    private ConfigData store(ConfigData config) throws Exception {
        // The config is saved to the cache before setCurrent runs, so the observers that
        // setCurrent notifies see a config that is already persisted.
        config.setStatus(StatusHolder.ValidationStatus.NETWORK_VALID);
        ConfigStorage.saveToPrefs(config);
        storage.setCurrent(config);
        return config;
    }

    public static boolean needsUpdate(ConfigData storeData, Company account) {
        // A stored timestamp of 100 against an account timestamp of 120 gives true, and so does
        // having no stored config at all.
        return storeData == null || storeData.getTimestamp() != account.getOptionsTimestamp();
    }

    public void setStatus(StatusHolder.ValidationStatus status) {
        // Expects a config to be loaded or cached already; the changed status is emitted again
        // through setCurrent.
        ConfigData data = getCurrent();
        data.setStatus(status);
        storage.setCurrent(data);
    }

    public void clear() {
        storage.clear();
    }

    public String getString(String key) {
        // Without a loaded or cached config, each typed getter returns a default value instead of
        // reading a key.
        if (storage.getCurrent() == null) {
            return null;
        }
        return storage.getCurrent().getString(key);
    }

    public double getDouble(String key) {
        if (storage.getCurrent() == null) {
            return 0;
        }
        return storage.getCurrent().getDouble(key);
    }

    public int getInt(String key) {
        if (storage.getCurrent() == null) {
            return 0;
        }
        return storage.getCurrent().getInt(key);
    }

    public long getLong(String key) {
        if (storage.getCurrent() == null) {
            return 0;
        }
        return storage.getCurrent().getLong(key);
    }

    public boolean getBoolean(String key) {
        if (storage.getCurrent() == null) {
            return false;
        }
        return storage.getCurrent().getBoolean(key);
    }

    public ConfigData getCurrent() {
        return storage.getCurrent();
    }

    public ArrayList<String> getSourceList(String key) {
        if (storage.getCurrent() == null) {
            return new ArrayList<String>();
        }
        return storage.getCurrent().getSourceList(key);
    }

    public ArrayList<String> getStringList(String key) {
        if (storage.getCurrent() == null) {
            return new ArrayList<>();
        }
        return storage.getCurrent().getStringList(key);
    }

    public int getMinAndroidVersion() {
        return storage.getCurrent().getInt("min_android_version");
    }

    public io.reactivex.processors.BehaviorProcessor<ConfigData> observeCustomization() {
        return configSubject;
    }
}
