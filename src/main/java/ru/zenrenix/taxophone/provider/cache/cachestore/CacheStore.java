/*
 * Declares per-program storage for four kinds of data, each addressed by a program key string;
 * three kinds have a save and get pair, while ServerData only has a getter.
 */
package ru.zenrenix.taxophone.provider.cache.cachestore;

import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;

public interface CacheStore {

    void saveCrewGroups(CrewTypeGroup crewGroups, String programKey);

    void saveOptions(ConfigData options, String programKey);

    void saveRequirements(TariffGroup requirements, String programKey);

    TariffGroup getRequirements(String programKey);

    CrewTypeGroup getCrewGroups(String programKey);

    ConfigData getOptions(String programKey);

    /**
     * Both implementations in this package add their own public saveTaxiInfo outside this
     * interface.
     */
    ServerData getTaxiInfo(String programKey);

}
