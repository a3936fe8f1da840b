/*
 * Reapplies a saved choice to a freshly loaded group. The company whose key equals the stored
 * "LastProgramKey" is flagged selected. Inside it, the first city whose name equals the stored
 * "selectedCity" is flagged favorite. Only the first matching company is handled. Every company
 * key, and every city name in that company, must be non-null.
 */
package ru.zenrenix.taxophone.provider.virtualservices.store;

import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.account.model.Customization;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class ProgramCityRestorer {

    public static void restoreSelection(Customization group) {

        if ((group == null) || (group.getCompanies() == null)) {
            return;
        }

        String savedProgramKey = PreferencesStore.getStringPref("LastProgramKey");

        for (Company program : group.getCompanies()) {
            if (!program.getKey().equals(savedProgramKey)) {
                continue;
            }

            program.setSelected(true);

            if (program.getGeoObjects() == null) {
                return;
            }

            String savedCityName = PreferencesStore.getStringPref("selectedCity");

            for (GeoObject city : program.getGeoObjects()) {
                if (!city.getName().equals(savedCityName)) {
                    continue;
                }

                city.setFavorite(true);
                return;
            }

            // The method returns after the first matching company whether or not a city matched.
            return;
        }
    }
}
