/*
 * Keeps cached data in a HashMap from program key to one DataSources holder per program. Each save
 * fills one slot of that holder and leaves the others as they were, and each get reads one slot
 * back. Nothing is persisted, so the contents live only as long as this instance.
 */
package ru.zenrenix.taxophone.provider.cache.cachestore;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.provider.validation.DataSources;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;

public class MemoryCacheStore extends AbstractCacheStore {

    /**
     * HashMap accepts a null key, so a null programKey is stored and looked up like any other key.
     */
    private Map<String, DataSources> cache = new HashMap<>();

    /**
     * Slot mapping used by all saves and gets: ServerData goes to the balance source,
     * CrewTypeGroup to the tariff source, ConfigData to the bonus source and TariffGroup to the
     * route source.
     */
    public void saveTaxiInfo(ServerData taxiInfo, String programKey) {
        DataSources dataSources = cache.get(programKey);
        if (dataSources == null) {
            dataSources = new DataSources();
        }

        dataSources.setBalanceSource(taxiInfo);
        // The put is what stores a newly created holder; for an existing one it only replaces the
        // entry with the same object.
        cache.put(programKey, dataSources);
    }

    @Override
    public void saveCrewGroups(CrewTypeGroup crewGroups, String programKey) {
        DataSources dataSources = cache.get(programKey);
        if (dataSources == null) {
            dataSources = new DataSources();
        }

        dataSources.setTariffSource(crewGroups);
        cache.put(programKey, dataSources);
    }

    @Override
    public void saveOptions(ConfigData options, String programKey) {
        DataSources dataSources = cache.get(programKey);
        if (dataSources == null) {
            dataSources = new DataSources();
        }

        dataSources.setBonusSource(options);
        cache.put(programKey, dataSources);
    }

    @Override
    public void saveRequirements(TariffGroup requirements, String programKey) {
        DataSources dataSources = cache.get(programKey);
        if (dataSources == null) {
            dataSources = new DataSources();
        }

        dataSources.setRouteSource(requirements);
        cache.put(programKey, dataSources);
    }

    @Override
    public TariffGroup getRequirements(String programKey) {
        try {
            // An unknown key makes cache.get return null, so the chained call throws
            // NullPointerException and the catch turns it into a null result; the catch also
            // swallows any exception thrown by the getter.
            return cache.get(programKey).getRouteSource();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public CrewTypeGroup getCrewGroups(String programKey) {
        try {
            return cache.get(programKey).getTariffSource();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public ConfigData getOptions(String programKey) {
        try {
            return cache.get(programKey).getBonusSource();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public ServerData getTaxiInfo(String programKey) {
        try {
            return cache.get(programKey).getBalanceSource();
        } catch (Exception ex) {
            return null;
        }
    }
}
