/*
 * Holds the loaded service group (companies, each with a list of geographic objects) as a
 * process-wide singleton and answers selection questions over it. Selection state is kept on the
 * model objects, not cached here: a company's selected flag and a city's favorite flag. The
 * getters find the current choice by scanning the group for those flags. Until ensureLoaded has
 * run loadData, the group is null and lookups return null, "" or empty lists. Selecting a program
 * or city writes the choice through SelectionPersistence, and each selected program is also pushed
 * to subscribers of observeCurrentCompany.
 */
package ru.zenrenix.taxophone.provider.account;

import android.location.Location;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.geo.LocationUtils;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.account.model.Customization;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.virtualservices.store.ProgramCityRestorer;
import ru.zenrenix.taxophone.provider.virtualservices.store.SelectionPersistence;
import ru.zenrenix.taxophone.provider.virtualservices.store.VirtualServicesLoader;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;

public class VirtualServicesManager {

    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static VirtualServicesManager instance;

    /**
     * Stays null until loadData runs; isNotLoaded and ensureLoaded test this field.
     */
    private Customization group;

    /**
     * Set only by setForcedCity, which also sets forced; no method in this class resets either
     * one.
     */
    private GeoObject forcedService;
    /**
     * Kept apart from the companies' selected flags; selectProgram does not update it, so it
     * changes only through setLastProgram.
     */
    private Company selectedProgram;
    private boolean forced;
    private boolean locked;
    private boolean changed;
    private boolean filtered;
    private boolean fromSettings;

    /**
     * A PublishSubject does not replay, so a subscriber only sees selections made after it
     * subscribed.
     */
    private PublishSubject<Company> programsSubject = PublishSubject.<Company>create();

    public static VirtualServicesManager getInstance() {

        if (instance == null) {
            instance = new VirtualServicesManager();
        }

        return instance;
    }

    /**
     * Stores the group before restoring, because ProgramCityRestorer and every later query read
     * it. The restorer then turns the saved program key and city name back into selected and
     * favorite flags.
     */
    private Customization loadData(Customization group) throws Exception {

        this.group = group;

        AnalyticsManager.getInstance().activate(this.group);

        // Select values from saved preferences
        ProgramCityRestorer.restoreSelection (this.group);

        return group;
    }

    /**
     * Linear scan that skips null entries and returns the first company with an equal key. Every
     * company needs a non-null key, because getKey() is dereferenced.
     */
    private Company findProgram(String key) {

        if ((group == null) || (group.getCompanies() == null)) {
            return null;
        }

        for (Company program : group.getCompanies()) {
            if (program == null) {
                continue;
            }

            if (program.getKey().equals(key)) {
                return program;
            }
        }

        return null;
    }

    /**
     * An unknown key changes nothing: no flag is altered, nothing is persisted and nothing is
     * emitted.
     */
    public void selectProgramByKey(String key) {

        Company program = findProgram(key);

        if (program != null) {
            selectProgram(program);
        }
    }

    public String getServiceTitle(String key) {

        if ((this.group == null)||(this.group.getCompanies() == null)) {
            return "";
        }

        for (Company program: group.getCompanies()) {
            if (program == null) {
                continue;
            }

            if (program.getKey().equals(key)) {
                return program.getName();
            }
        }

        return "";
    }

    /**
     * Collects each company that lists an active city equal to the given one. The contains check
     * keeps a company only once, even if it lists that city twice. The result follows the group's
     * company order and is never null.
     */
    public List<Company> getProgramsForCity(GeoObject city) {

        List<Company> programs = new ArrayList<>();

        if ((city == null)||(this.group == null)||(this.group.getCompanies() == null)) {
            return programs;
        }

        for (Company program: group.getCompanies()) {
            if ((program == null)||(program.getGeoObjects() == null)) {
                continue;
            }

            for(GeoObject programCity: program.getGeoObjects()) {
                if (programCity.equals(city) && programCity.isActive() && (!programs.contains(program))) {
                    programs.add(program);
                }
            }
        }

        return programs;
    }

    /**
     * Returns null, not an empty list, when not loaded or when no company matches. A company with
     * a matching key but no geo list is skipped.
     */
    public List<GeoObject> getServiceCities(String key) {

        if ((this.group == null)||(this.group.getCompanies() == null)) {
            return null;
        }

        for (Company program: group.getCompanies()) {

            if ((program == null) || (program.getGeoObjects() == null)) {
                continue;
            }

            if (program.getKey().equals(key)) {
                return program.getGeoObjects();
            }
        }

        return null;
    }

    /**
     * Flattens the active cities of all companies. With unite=true, a city equal to one already
     * collected is dropped, so a city shared by two companies appears once. Every city the loop
     * reaches also has its favorite flag rewritten by id. Example: if A lists city id 5 (favorite)
     * and B lists another object with id 5, both end up favorite, and with unite only A's copy is
     * returned.
     */
    public List<GeoObject> getAvailableCities(boolean unite)      {

        List<GeoObject> result = new ArrayList<>();

        // This is read before the loop because the loop rewrites the favorite flags that
        // getSelectedCity scans.
        GeoObject currentCity = getSelectedCity();

        if ((this.group == null)||(this.group.getCompanies() == null)) {
            return result;
        }

        for (Company program: group.getCompanies()) {
            if ((program == null) || (program.getGeoObjects() == null)) {
                continue;
            }

            for (GeoObject city: program.getGeoObjects()) {
                if (city == null) {
                    continue;
                }

                // Only active cities can be user visible
                if (!city.isActive()) {
                    continue;
                }

                if (unite && result.contains(city)) {
                    continue;
                }

                city.setFavorite(((currentCity != null) && (currentCity.getId() == city.getId())));

                result.add(city);
            }
        }

        return result;
    }

    /**
     * Every active city whose id equals favorite's id is marked favorite, and every other active
     * city is cleared. A null favorite leaves the flags as getAvailableCities set them.
     */
    public void syncCity(GeoObject favorite) {

        List<GeoObject> cities = VirtualServicesManager.getInstance().getAvailableCities(false);
        if ((cities == null) || (favorite == null)) {
            return;
        }

        for (GeoObject city : cities) {
            city.setFavorite(city.getId() == favorite.getId());
        }
    }

    /**
     * Returns null while a city is forced. Otherwise it walks the active cities whose area
     * contains the location and skips the selected one. If either location is missing, the
     * candidate is taken as is. If both are present, nearerOf chooses between the candidate and
     * the selected city. Later matches overwrite earlier ones, and null is returned when no other
     * city contains the point.
     */
    public GeoObject findNearestCity(Location location) {

        if ((location == null)||(forced)) {
            return null;
        }

        GeoObject result = null;

        GeoObject selectedCity = getSelectedCity();
        List<GeoObject> cities = getAvailableCities(false);

        for (GeoObject city : cities) {
            if (!LocationUtils.isInsideTarget(location, city)) {
                continue;
            }

            if ((city.equals(selectedCity))) {
                continue;
            }

            if ((city.getLocation() == null)||(selectedCity == null)||(selectedCity.getLocation() == null)) {
                result = city;
                continue;
            }

            result = LocationUtils.nearerOf(location, city, selectedCity);
        }

        return result;
    }

    public void setForcedCity(GeoObject city) {
        this.forced = true;
        this.forcedService = city;
    }

    public GeoObject getForcedCity() {
        return this.forcedService;
    }

    /**
     * If more than one company were flagged, the earliest one in the list would win.
     */
    public Company getSelectedProgram() {

        if ((this.group == null)||(this.group.getCompanies() == null)) {
            return null;
        }

        for (Company program: this.group.getCompanies()) {
            if (program == null) {
                continue;
            }

            if (program.isSelected()) {
                return program;
            }
        }

        return null;
    }

    /**
     * Every company equal to target is flagged, saved and emitted, and all the others are cleared.
     * By the equals contract, null matches nothing, so selectProgram(null) clears every flag
     * without saving or emitting.
     */
    public void selectProgram(Company target) {

        if ((this.group == null)||(this.group.getCompanies() == null)) {
            return;
        }

        for (Company program: this.group.getCompanies()) {
            if (program == null) {
                continue;
            }

            if (program.equals(target)) {
                program.setSelected(true);
                SelectionPersistence.saveProgram(program);
                programsSubject.onNext(program);
            } else {
                program.setSelected(false);
            }
        }
    }

    /**
     * Unlike getAvailableCities, this also looks at inactive cities, and it returns the first
     * favorite found in company order.
     */
    public GeoObject getSelectedCity() {

        if ((this.group == null)||(this.group.getCompanies() == null)) {
            return null;
        }

        for (Company program: this.group.getCompanies()) {

            if ((program == null) || (program.getGeoObjects() == null)) {
                continue;
            }

            for (GeoObject city: program.getGeoObjects()) {
                if (city == null) {
                    continue;
                }

                if (city.isFavorite()) {
                    return city;
                }
            }
        }

        return null;
    }

    /**
     * Flags are cleared only on the cities scanned before the first id match. The match is flagged
     * and saved, then the method returns, so cities after it keep their old flags. If nothing
     * matches, every city ends unflagged and nothing is saved.
     */
    public void selectCity(GeoObject target) {

        if ((this.group == null)||(this.group.getCompanies() == null)) {
            return;
        }

        for (Company program: this.group.getCompanies()) {

            if ((program == null) || (program.getGeoObjects() == null)) {
                continue;
            }

            for (GeoObject city: program.getGeoObjects()) {
                if (city == null) {
                    continue;
                }

                if (city.isSameId(target)) {
                    city.setFavorite(true);
                    SelectionPersistence.saveCity(city);
                    return;
                }

                city.setFavorite(false);
            }
        }
    }

    public Company getLastProgram() {
        return this.selectedProgram;
    }

    public void setLastProgram(Company program) {
        this.selectedProgram = program;
    }

    public PublishSubject<Company> observeCurrentCompany() {
        return programsSubject;
    }

    /**
     * Completes at once when already loaded. Otherwise the loader runs on subscription: an
     * IOException becomes onError, and a null result completes empty without calling loadData.
     */
    public Completable ensureLoaded() {

        VirtualServicesManager this_ = this;

        if (this_.group != null) {
            return Observable.empty().ignoreElements();
        }

        return Maybe.fromCallable((Callable<Customization>) VirtualServicesLoader::loadServices)

                .map(offers -> loadData(offers))

                .ignoreElement();
    }

    /**
     * Only the selected company's cities are searched. The result is null when no company is
     * selected or none of its cities is favorite.
     */
    public GeoObject getCurrentCity() {

        Company program = getInstance().getSelectedProgram();

        if ((program == null) || (program.getGeoObjects() == null)) {
            return null;
        }

        for (GeoObject city : program.getGeoObjects()) {

            if ((city != null) && city.isFavorite()) {
                return city;
            }
        }

        return null;
    }

    /**
     * With zero or one distinct active city, no prompt is needed. A single city with nothing
     * selected is also made the forced city as a side effect. Example: one city gives forced and
     * false; two cities with no favorite give true.
     */
    public boolean shouldSelectCity() {
        List<GeoObject> cities = getAvailableCities(true);

        if (cities.size() <= 1) {

            if ((cities.size() == 1) && (getSelectedCity() == null)) {
                setForcedCity(cities.get(0));
            }

            return false;
        }

        return (getSelectedCity() == null);
    }

    public boolean isNotLoaded() {
        return group == null;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public String getSelectedProgramKey() {

        if (getSelectedProgram() != null) {
            return getSelectedProgram().getKey();
        }

        return null;
    }

    /**
     * Drops nulls and any company equal to one already added, keeping the first occurrence.
     */
    public List<Company> getAllPrograms() {

        List<Company> result = new ArrayList<>();

        if ((group == null)||(group.getCompanies() == null)) {
            return result;
        }

        for (Company program: group.getCompanies()) {
            if (program == null) {
                continue;
            }

            if (result.contains(program)) {
                continue;
            }

            result.add(program);
        }

        return result;
    }

    /**
     * The candidates are the forced city's companies when one is forced, otherwise all companies.
     * A sole candidate with nothing selected is picked automatically, after its forced city is
     * selected, and false is returned. Otherwise a prompt is needed only when nothing is selected.
     */
    public boolean shouldSelectProgram() {

        GeoObject selectedForcedCity = getForcedCity();
        List<Company> companies = (selectedForcedCity != null) ?
                getProgramsForCity(selectedForcedCity) :
                getAllPrograms();

        if ((companies.size() == 1) && (getSelectedProgram() == null)) {
            if (selectedForcedCity != null) {
                selectCity(selectedForcedCity);
            }
            selectProgram(companies.get(0));
            return false;
        }

        return (getSelectedProgram() == null);
    }

    /**
     * Clears the city and program flags. selectProgram(null) does not overwrite the saved program
     * key.
     */
    public void reset() {

        getInstance().selectCity(null);
        getInstance().selectProgram(null);
    }

    public boolean hasCities() {
        return !getAvailableCities(true).isEmpty();
    }

    public boolean hasPrograms() {
        return !getAllPrograms().isEmpty();
    }

    /**
     * Counts the companies serving the forced city. With no forced city the list is empty, so the
     * result is false.
     */
    public boolean hasMultipleCities() {
        return getProgramsForCity(getForcedCity()).size() > 1;
    }

    /**
     * With a selected city, returns true when exactly one company lists it, whether active or not.
     * Without one, returns true when there is exactly one distinct company.
     */
    public boolean hasUniqueCityForSelection() {

        List<Company> companies = Collections.unmodifiableList(getAllPrograms());
        List<Company> available = new ArrayList<>();

        GeoObject city = getSelectedCity();

        if (city != null) {

            for(Company program : companies) {
                if ((program == null) ||  (program.getGeoObjects() == null)) {
                    continue;
                }

                for(GeoObject programCity : program.getGeoObjects()) {
                    if ((programCity != null) && programCity.equals(city)) {
                        available.add(program);
                        break;
                    }
                }
            }

            return (available.size() == 1);
        }

        return (companies.size() == 1);
    }

    /**
     * Picks the program rather than the city: it selects the only company offering the current
     * favorite city. A null city gives an empty list, so nothing happens.
     */
    public void autoSelectCity() {

        GeoObject city = getSelectedCity();

        List<Company> available = getProgramsForCity(city);

        if (available.size() == 1) {
            selectProgram(available.get(0));
        }
    }

    /**
     * Copies the matching city's id onto target and flags target favorite; the model's own city
     * flags are not changed. Target comes back untouched when no company is selected or no city
     * matches.
     */
    public GeoObject applyCityChoice(GeoObject target) {

        Company program = getInstance().getSelectedProgram();

        if (program == null) {
            return target;
        }

        for (GeoObject city : program.getGeoObjects()) {
            if (city.equals(target)) {
                target.setId(city.getId());
                target.setFavorite(true);
                break;
            }
        }

        return target;
    }

    public void setFiltered(boolean value) {
        this.filtered = value;
    }

    public boolean isFiltered() {
        return this.filtered;
    }

    public void setFromSettings(boolean value) {
        this.fromSettings = value;
    }

    public boolean isFromSettings() {
        return this.fromSettings;
    }

    public boolean isChanged() {
        return this.changed;
    }

    public void setChanged(boolean value) {
        this.changed = value;
    }

}
