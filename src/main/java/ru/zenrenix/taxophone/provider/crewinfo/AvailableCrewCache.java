/*
 * Keeps one shared cache of crews in two lists: every known crew, and a filtered subset. The
 * observe and Single methods map CrewLoader streams so that each emitted list is merged into one
 * of these lists, then passed on unchanged. Read methods sort, filter or pick from the lists
 * through DriverListUtils. Many accessors only forward to CrewConfig, and the photo methods wrap
 * CrewLoader loads in deferred Rx sources. A cache key built from the earliest order time is
 * clamped on each read.
 */
package ru.zenrenix.taxophone.provider.crewinfo;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.crewinfo.model.KeyPoint;
import ru.zenrenix.taxophone.provider.crews.CrewLoader;
import ru.zenrenix.taxophone.provider.crews.DriverListUtils;
import ru.zenrenix.taxophone.provider.crewinfo.settings.config.CrewConfig;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderRouteTracker;
import ru.zenrenix.taxophone.util.DateUtils;

public class AvailableCrewCache {
    /**
     * Crews merged from the track streams; being copy-on-write, a loop over it sees a snapshot
     * while merges run.
     */
    private CopyOnWriteArrayList<Crew> crews = new CopyOnWriteArrayList<>();
    /**
     * Subset merged from the crew, single and order streams; the sorted and filtered views read
     * this list, not crews.
     */
    private List<Crew> filteredCrews = new ArrayList<>();
    private long connectionTimeout;
    private boolean loaded;
    private static AvailableCrewCache instance;
    private String cacheKey;

    private AvailableCrewCache() {
        cacheKey = createCacheKey();
    }

    /**
     * Built lazily on first call; clearInstance only nulls the static, so the next call builds a
     * new cache with a fresh key.
     */
    public static AvailableCrewCache getInstance() {
        if (instance == null) {
            instance = new AvailableCrewCache();
        }
        return instance;
    }

    /**
     * Returns the live list itself, so changes made by callers change the cache.
     */
    public List<Crew> getCrews() {
        return crews;
    }

    public List<Crew> getFilteredCrews() {
        return filteredCrews;
    }

    public boolean hasFilteredCrews() {
        return filteredCrews != null && filteredCrews.size() > 0;
    }

    /**
     * These three views are computed again from filteredCrews on every call.
     */
    public List<Crew> getAvailableCrews() {
        return DriverListUtils.sortedCopy(filteredCrews);
    }

    public List<Crew> getBusyCrews() {
        return DriverListUtils.filterByPositiveScore(filteredCrews);
    }

    public List<Crew> getOfflineCrews() {
        return DriverListUtils.filterByFlag(filteredCrews);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * This accessor and those down to isTracking store nothing; each result is the CrewConfig
     * value it calls.
     */
    public boolean isCityMode() {
        return CrewConfig.isAddDriversToFavoritesAllowed();
    }

    public boolean isSoundEnabled() {
        return CrewConfig.isAddDriversToBlacklistAllowed();
    }

    /**
     * The config value is scaled by 1000, so a configured 2.5 gives 2500.0 meters.
     */
    public double getRadiusMeters() {
        return CrewConfig.getCrewDisplayRadius() * 1000.0;
    }

    public String getServerUrl() {
        return CrewConfig.getPositiveFeedbackText();
    }

    public String getUserLogin() {
        return CrewConfig.getAddDriverToFavoritesText();
    }

    public String getPhoneNumber() {
        return CrewConfig.getNegativeFeedbackText();
    }

    public boolean isPushEnabled() {
        return CrewConfig.isChooseCrewAllowed();
    }

    public boolean isAutoAccept() {
        return CrewConfig.isShowDriversRating();
    }

    public boolean isDebugMode() {
        return CrewConfig.isShowCarsOnSelectionScreen();
    }

    public boolean isNightMode() {
        return CrewConfig.isCollapseVehicleList();
    }

    public boolean isOrderPending() {
        return CrewConfig.isCarPhotoAllowed();
    }

    public boolean isRoutingEnabled() {
        return CrewConfig.isShowAllCrewsOnMainScreen();
    }

    public int getOnlineCount() {
        return CrewConfig.getMaxDriverMap();
    }

    public int getLimit() {
        return CrewConfig.getCrewStateFilter();
    }

    public int getPageSize() {
        return CrewConfig.getCrewClassFilter();
    }

    public long getLastUpdate() {
        return CrewConfig.getCoordinatesUpdateInterval();
    }

    public boolean isTracking() {
        return CrewConfig.isDriverPhotoAllowed();
    }

    public boolean compareCrewLists(List<Crew> list1, List<Crew> list2) {
        return DriverListUtils.haveSameItems(list1, list2);
    }

    public boolean containsCrew(List<Crew> list, Crew crew) {
        return DriverListUtils.containsItem(list, crew);
    }

    public Integer indexOfCrew(List<Crew> list, Crew crew) {
        return DriverListUtils.indexOfItem(list, crew);
    }

    private List<Crew> sortCrews(List<Crew> crewList) {
        return DriverListUtils.selectTopItems(crewList);
    }

    public void clearInstance() {
        instance = null;
    }

    public void startUpdates() {
        cacheKey = createCacheKey();
    }

    public void stopUpdates() {
        // Only crews is emptied; filteredCrews and the cache key stay as they are.
        if (crews != null) {
            crews.clear();
        }
    }

    /**
     * Takes the top selection, then gives each crew outside it a new empty coordinate history,
     * dropping its recorded track; selected crews keep theirs.
     */
    public List<Crew> refreshCrews() {
        List<Crew> sortedCrews = sortCrews(crews);
        if (crews != null) {
            for (Crew crew : crews) {
                if (crew != null && !sortedCrews.contains(crew)) {
                    crew.setCoordinateHistory(new LinkedList<>());
                }
            }
        }
        return sortedCrews;
    }

    public Crew getNearestCrew() {
        // Searches only the same top selection that refreshCrews uses.
        List<Crew> sortedCrews = sortCrews(crews);
        return DriverListUtils.findFirstFree(sortedCrews);
    }

    public void cancelQueue(Queue<KeyPoint> queue) {
        // The queue is passed to DriverListUtils to recalculate key point durations; this class
        // keeps no queue state.
        DriverListUtils.recalculateDurations(queue);
    }

    private String createCacheKey() {
        // Compact formatting of the earliest order time; startUpdates rebuilds the key this way.
        return DateUtils.formatCompact(DateUtils.getEarliestOrderTime());
    }

    public String getCacheKey() {
        // A null or empty key is rebuilt first; the clamped value is then stored back, so later
        // calls start from it.
        if (TextUtils.isEmpty(cacheKey)) {
            cacheKey = createCacheKey();
        }
        DateUtils.parseCompactDate(cacheKey);
        cacheKey = OrderRouteTracker.clampDateString(cacheKey);
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public long getConnectionTimeout() {
        // The stored timeout is capped by a resource integer: stored 30000 with cap 10000 gives
        // 10000; if never set the field is 0, so any non-negative cap gives 0.
        long maxTimeout = TaxophoneApplication.getInstance().getResources().getInteger(R.integer.check_connection_timeout);
        return Math.min(connectionTimeout, maxTimeout);
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public Flowable<List<Crew>> observeNearbyCrews() {
        // Each emission is merged into crews before going downstream unchanged, so merging happens
        // only while something is subscribed.
        return CrewLoader.observeAllTracks().map(crews -> mergeIntoAllCrewsList(crews));
    }

    public Flowable<List<Crew>> observeFilteredCrews() {
        // Free-track emissions also go into crews, not filteredCrews.
        return CrewLoader.observeFreeTracks().map(crews -> mergeIntoAllCrews(crews));
    }

    public Flowable<List<Crew>> observeCrewList() {
        // This source and the next two merge their emissions into filteredCrews.
        return CrewLoader.observeCrews().map(crews -> mergeIntoFilteredList(crews));
    }

    public Single<List<Crew>> getCrewsSingle() {
        return CrewLoader.observeCrewsSingle().map(filteredCrews -> mergeIntoFiltered(filteredCrews));
    }

    public Flowable<List<Crew>> observeSortedCrews() {
        return CrewLoader.observeOrderCrews().map(sortedCrews -> mergeIntoFilteredSet(sortedCrews));
    }

    /**
     * Lets toSingle emit the same crew the photo load was given.
     */
    private static Crew passCrew(Crew crew) {
        return crew;
    }

    /**
     * These merge helpers take raw lists from the stream lambdas and return the input unchanged;
     * they differ only in the target list.
     */
    private List mergeIntoFiltered(List list) throws Exception {
        mergeLists(filteredCrews, list);
        return list;
    }

    private List mergeIntoAllCrews(List list) throws Exception {
        mergeLists(crews, list);
        return list;
    }

    private List mergeIntoFilteredList(List list) throws Exception {
        mergeLists(filteredCrews, list);
        return list;
    }

    private List mergeIntoAllCrewsList(List list) throws Exception {
        mergeLists(crews, list);
        return list;
    }

    private List mergeIntoFilteredSet(List list) throws Exception {
        mergeLists(filteredCrews, list);
        return list;
    }

    private void mergeLists(List<Crew> targetList, List<Crew> crewList) {
        DriverListUtils.mergeItems(targetList, crewList);
    }

    public Completable resizePhotoAsync(Crew crew, int width, int height) {
        // fromAction defers the load until subscription, and the Completable ends with no value.
        return Completable.fromAction(() -> AvailableCrewCache.resizePhoto(crew, width, height));
    }

    private static void resizePhoto(Crew crew, int width, int height) throws Exception {
        CrewLoader.loadCrewPhoto(crew, width, height);
    }

    public Single<Crew> loadCrewPhotoAsync(Crew crew) {
        // Sizes are read when this method is called, not on subscription; getDimension gives
        // pixels as a float and the cast truncates, so 72.75 becomes 72.
        int margin = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.extra_large_margin);
        int height = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
        // The extra-large margin is passed as the width; once the load completes, the Single emits
        // the crew it was given.
        return Completable.fromAction(() -> applyPhotoSize(crew, margin, height))
                .toSingle(() -> passCrew(crew));
    }

    private static void applyPhotoSize(Crew crew, int width, int height) throws Exception {
        CrewLoader.loadCrewPhoto(crew, width, height);
    }

    public Single<Crew> loadDriverPhoto(Crew crew) {
        int dimen = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.driver_photo_size);
        // Only one size is passed; the crew emitted is the one CrewLoader.loadDriverPhoto returns,
        // loaded on subscription.
        return Single.fromCallable(() -> loadPhoto(crew, dimen));
    }

    private static Crew loadPhoto(Crew crew, int width) throws Exception {
        return CrewLoader.loadDriverPhoto(crew, width);
    }

    public Single<Crew> loadCrewPhotoSized(Crew crew) {
        int margin = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.extra_large_margin);
        int height = (int) TaxophoneApplication.getInstance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
        // Same sizes as loadCrewPhotoAsync, but loads the car photo and emits the crew the loader
        // returns, not the input.
        return Single.fromCallable(() -> loadCrewPhotoScaled(crew, margin, height));
    }

    private static Crew loadCrewPhotoScaled(Crew crew, int width, int height) throws Exception {
        return CrewLoader.loadCarPhoto(crew, width, height);
    }
}
