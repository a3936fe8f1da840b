/*
 * Adds accessors that look up the selected program through the VirtualServicesManager singleton
 * and pass its key to the keyed CacheStore methods that subclasses implement. Each call reads the
 * selection afresh, so two calls in a row can address different keys if the selection changes
 * between them. When no program is selected, save calls do nothing and get calls return null.
 */
package ru.zenrenix.taxophone.provider.cache.cachestore;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;

/**
 * Shortcuts that use the key of the currently selected program.
 */
public abstract class AbstractCacheStore implements CacheStore {

    /**
     * Data passed here is dropped without notice when no program is selected; saveCrewGroups with
     * an explicit key stores it regardless of the selection.
     */
    public void saveCurrentCrewGroups(CrewTypeGroup crewGroups) {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        if (company != null) {
            saveCrewGroups(crewGroups, company.getKey());
        }
    }

    public void saveCurrentOptions(ConfigData options) {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        if (company != null) {
            saveOptions(options, company.getKey());
        }
    }

    public void saveCurrentRequirements(TariffGroup requirements) {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        if (company != null) {
            saveRequirements(requirements, company.getKey());
        }
    }

    /**
     * A null result means either that no program is selected or that nothing is stored under its
     * key, and the return value cannot tell the two apart.
     */
    public TariffGroup getCurrentRequirements() {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        if (company != null) {
            return getRequirements(company.getKey());
        }

        return null;
    }

    public CrewTypeGroup getCurrentCrewGroups() {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        if (company != null) {
            return getCrewGroups(company.getKey());
        }

        return null;
    }

    public ConfigData getCurrentOptions() {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        if (company != null) {
            return getOptions(company.getKey());
        }

        return null;
    }

    public ServerData getCurrentTaxiInfo() {
        Company company = VirtualServicesManager.getInstance().getSelectedProgram();
        if (company != null) {
            return getTaxiInfo(company.getKey());
        }

        return null;
    }
}
