/*
 * Keeps server data, crew groups, options and tariff requirements per program key in two stores, a
 * memory store and a file store, created lazily and shared through one process-wide instance. Each
 * save writes to memory first and then to file. Each read asks memory first and goes to file only
 * when memory returns null. reset and removeAll drop both stores, so the next call builds new
 * ones.
 */
package ru.zenrenix.taxophone.provider.cache4;

import ru.zenrenix.taxophone.provider.cache.cachestore.AbstractCacheStore;
import ru.zenrenix.taxophone.provider.cache.cachestore.FileCacheStore;
import ru.zenrenix.taxophone.provider.cache.cachestore.MemoryCacheStore;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;

/**
 * Two-level cache: values are written to memory and to files, and read from memory first.
 */
public class CacheManager extends AbstractCacheStore {

    /**
     * Single shared instance, created on the first getInstance call and reused after that.
     */
    private static CacheManager instance;

    private FileCacheStore fileStore;
    private MemoryCacheStore memoryStore;

    /**
     * The null check is repeated inside the class lock, so two threads that both see null still
     * create only one instance.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }

        return instance;
    }

    /**
     * Also re-creates the store after reset or removeAll has set the field back to null.
     */
    private FileCacheStore getFileStore() {
        if (fileStore == null) {
            fileStore = new FileCacheStore();
        }

        return fileStore;
    }

    private MemoryCacheStore getMemoryStore() {
        if (memoryStore == null) {
            memoryStore = new MemoryCacheStore();
        }

        return memoryStore;
    }

    /**
     * A value saved here is held in memory for fast reads and kept on file for reads after the
     * memory store has been replaced.
     */
    public void saveTaxiInfo(ServerData serverData, String programKey) {
        getMemoryStore().saveTaxiInfo(serverData, programKey);
        getFileStore().saveTaxiInfo(serverData, programKey);
    }

    @Override
    public void saveCrewGroups(CrewTypeGroup crewGroups, String programKey) {
        getMemoryStore().saveCrewGroups(crewGroups, programKey);
        getFileStore().saveCrewGroups(crewGroups, programKey);
    }

    @Override
    public void saveOptions(ConfigData options, String programKey) {
        getMemoryStore().saveOptions(options, programKey);
        getFileStore().saveOptions(options, programKey);
    }

    @Override
    public void saveRequirements(TariffGroup requirements, String programKey) {
        getMemoryStore().saveRequirements(requirements, programKey);
        getFileStore().saveRequirements(requirements, programKey);
    }

    @Override
    public TariffGroup getRequirements(String programKey) {
        // A value found only on file is returned without being copied back into memory, so later
        // reads for the same key go to the file store again. If both stores return null, this
        // returns null.
        TariffGroup result = getMemoryStore().getRequirements(programKey);

        if (result == null) {
            result = getFileStore().getRequirements(programKey);
        }

        return result;
    }

    @Override
    public CrewTypeGroup getCrewGroups(String programKey) {
        CrewTypeGroup result = getMemoryStore().getCrewGroups(programKey);

        if (result == null) {
            result = getFileStore().getCrewGroups(programKey);
        }

        return result;
    }

    @Override
    public ConfigData getOptions(String programKey) {
        ConfigData result = getMemoryStore().getOptions(programKey);

        if (result == null) {
            result = getFileStore().getOptions(programKey);
        }

        return result;
    }

    @Override
    public ServerData getTaxiInfo(String programKey) {
        ServerData result = getMemoryStore().getTaxiInfo(programKey);

        if (result == null) {
            result = getFileStore().getTaxiInfo(programKey);
        }

        return result;
    }

    public void reset() {
        // Only the references are dropped; nothing stored on file is removed.
        fileStore = null;
        memoryStore = null;
    }

    public void removeAll(String programKey) {
        // Only the file store is cleared for this key; the memory store is dropped as a whole, for
        // all keys, and a new one is made on the next access.
        getFileStore().removeAll(programKey);
        fileStore = null;
        memoryStore = null;
    }
}
