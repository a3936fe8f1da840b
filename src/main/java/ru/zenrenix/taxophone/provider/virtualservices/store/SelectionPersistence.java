/*
 * Writes the selected program key and city name to the preference keys that ProgramCityRestorer
 * reads. Null input, or input without a key or name, always writes null.
 */
package ru.zenrenix.taxophone.provider.virtualservices.store;

import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.account.model.StringPair;
import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;

public class SelectionPersistence {

    /**
     * The first slot mirrors the last program key written and the second the last city name.
     * Repeating the same value skips the preference write.
     */
    private static StringPair store = new StringPair();

    public static void saveProgram(Company program) {

        String value = ((program != null) && (program.getKey() != null)) ? program.getKey() : null;

        if (value != null) {

            if (!value.equals(store.getFirst())) {
                PreferencesStore.putStringPref("LastProgramKey", value);
                store.setFirst(value);
            }

        } else {
            PreferencesStore.putStringPref("LastProgramKey", null);
            store.setFirst(null);
        }
    }

    public static void saveCity(GeoObject city) {

        String value = ((city != null) && (city.getName() != null)) ? city.getName() : null;

        if (value != null) {

            if (!value.equals(store.getSecond())) {
                PreferencesStore.putStringPref("selectedCity", value);
                store.setSecond(value);
            }

        } else {
            PreferencesStore.putStringPref("selectedCity", null);
            store.setSecond(null);
        }
    }

}
