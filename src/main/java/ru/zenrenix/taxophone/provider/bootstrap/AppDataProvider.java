/*
 * Coordinates the loading of the app's shared data when a company is chosen, and reports progress
 * through several reactive flags. switchCompany starts five steps at once, each either completing
 * at once from cache or running a background load, and merges them into customizationReady; it
 * also fetches server time into reloadSubject and reloads messages. When an auth token exists, the
 * session is restored, and client, session and order loads then drive the ready, updated,
 * requirements and crew-type flags. Every load subscription goes into one CompositeDisposable,
 * which initialize clears. resetAll and resetPartial log out and clear the cached singletons.
 */
package ru.zenrenix.taxophone.provider.bootstrap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bumptech.glide.Glide;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.bootstrap.identity.BuildConfigHelper;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;
import ru.zenrenix.taxophone.provider.cancelreasons.CancelReasonRepository;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.locale.language.LanguageOption;
import ru.zenrenix.taxophone.provider.location.LocationProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.messages.MessageRepository;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.cache.OrderCacheManager;
import ru.zenrenix.taxophone.provider.prefs.PreferencesStore;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;

public class AppDataProvider {

    /**
     * Created by getInstance on its first call, then reused for the life of the process.
     */
    private static AppDataProvider instance;

    /**
     * Holds the load subscriptions started by switchCompany and its helpers; clear in disposeAll
     * cancels them and leaves the container usable for later adds.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set only by scheduleRefresh; disposed by refreshData once the cache clear finishes, or by
     * disposeRefresh during a cache reset.
     */
    private Disposable refreshDisposable;

    /**
     * Has no initial value; receives true when all five switchCompany steps complete.
     */
    private BehaviorSubject<Boolean> customizationReady =
            BehaviorSubject.create();

    /**
     * Receives true only after the order reload in loadCompanyData completes, so it never gets a
     * value when no auth token exists.
     */
    private BehaviorSubject<Boolean> requirementsReady = BehaviorSubject
            .create();

    /**
     * Receives true from finishUpdate when the settings chain in loadCompanyData ends, whether it
     * succeeded, failed or was disposed.
     */
    private BehaviorSubject<Boolean> crewTypesReady =
            BehaviorSubject.create();

    /**
     * Copy of the last value pushed to readySubject; setReady is its only writer.
     */
    private boolean ready = false;

    /**
     * Starts at false so subscribers get a value at once; becomes true when the session load in
     * loadCompanyData ends, or straight away when there is no auth token.
     */
    private BehaviorSubject<Boolean> readySubject =
            BehaviorSubject.createDefault(false);

    /**
     * Copy of updatedSubject's last value, written only through setUpdated.
     */
    private boolean updated = false;

    private BehaviorSubject<Boolean> updatedSubject =
            BehaviorSubject.createDefault(false);

    /**
     * Gets true when the server time loads and false when that load fails; with no initial value,
     * observers wait until the first request from switchCompany ends.
     */
    private io.reactivex.processors.BehaviorProcessor<Boolean> reloadSubject = io.reactivex.processors.BehaviorProcessor
            .create();

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static AppDataProvider getInstance() {
        if (instance == null) {
            instance = new AppDataProvider();
        }
        return instance;
    }

    /**
     * Runs as a doFinally action, so it marks the provider ready whether the session load
     * succeeded, failed or was disposed, then completes the given subject.
     */
    private <T> void finishLoading(BehaviorSubject<T> subject) throws Exception {
        setReady(true);
        subject.onComplete();
    }

    /**
     * Writes the plain flag and the subject together, so isReady and subscribers agree.
     */
    private void setReady(boolean value) {
        this.ready = value;
        readySubject.onNext(value);
    }

    /**
     * Compares the stored version code with the configured minimum. If reading the stored code
     * throws, versionCode keeps the minimum and the check passes. Example: a minimum of 40 with a
     * stored 38 gives false; a stored 40 or more gives true.
     */
    public static boolean isVersionSupported(Context context) {
        int supportedVersion =
                ConfigManager.getInstance()
                        .getMinAndroidVersion();

        int versionCode = supportedVersion;
        try {
            versionCode = PreferencesStore
                    .getAppVersionCode(context);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode >= supportedVersion;
    }

    /**
     * Starts every load for the given company without waiting for any of them; callers watch the
     * outcome through getCustomizationReady, getReadySubject, getUpdatesObservable and
     * observeServerTimeCheck.
     */
    public void switchCompany(Company company) {

        // The analytics event pairs the selected city's name with the company title, and it is
        // skipped when no city is selected.
        GeoObject selectedCity = VirtualServicesManager
                .getInstance().getSelectedCity();
        if (selectedCity != null) {
            AnalyticsManager.getInstance()
                    .logKeyValueEvent(
                            selectedCity.getName(), company.getTitle());
        }

        // Each helper starts its load as soon as it is called and returns a Completable backed by
        // a BehaviorSubject. That subject replays its completion or error, so the merge still sees
        // results that arrived before it subscribed. The merge completes when all five complete,
        // and fails on the first error.
        Disposable customizationDisposable =
                Completable
                        .mergeArray(
                                updateRequirements(
                                        company),
                                updateCustomization(
                                        company),
                                updateTaxiCompany(
                                        company),
                                updateCrewGroups(
                                        company),
                                loadToken())
                        .subscribe(
                                () -> emitCustomizationReady(),
                                error -> onCustomizationError(error));

        disposables.add(customizationDisposable);

        // Server time is fetched on the io scheduler and observed on the main thread; the date is
        // discarded and only success or failure is passed to reloadSubject.
        disposables.add(
                TimeZoneManager
                        .getInstance()
                        .loadServerTime()
                        .subscribeOn(
                                Schedulers
                                        .io())
                        .observeOn(
                                AndroidSchedulers
                                        .mainThread())
                        .subscribe(date -> onDateReceived(date),
                                error -> onDateError(
                                        error)));
        // Messages are reloaded in the background; the returned list is discarded and errors only
        // go to the logger.
        disposables.add(
                MessageRepository
                        .getInstance()
                        .reloadMessages()
                        .subscribeOn(Schedulers.io())
                        .subscribe(list -> onListReceived(list),
                                AppLogger
                                        .getInstance()::logException));
    }

    /**
     * Reloads the remote config only when ConfigManager.needsUpdate reports the current one
     * outdated for this company; otherwise it marks the cache as checked and completes at once.
     */
    private Completable updateCustomization(Company company) {
        BehaviorSubject<Boolean> observable = BehaviorSubject.create();

        ConfigManager configManager = ConfigManager.getInstance();
        boolean shouldUpdateCustomization = ConfigManager.needsUpdate(configManager.getCurrent(), company);

        if (shouldUpdateCustomization) {
            AppLogger.getInstance()
                    .logMessage(
                            AppDataProvider.class,
                            "shouldUpdateCustomization == true");
            // Completion of the config load completes the subject; an error is logged and passed
            // on, which fails the merge in switchCompany.
            disposables.add(
                    configManager.load()
                            .subscribeOn(
                                    Schedulers.io())
                            .subscribe(observable::onComplete,
                                    error -> {
                                        logCustomizationError(error);
                                        observable.onError(error);
                                    }));

            // The Glide disk cache is cleared alongside a fresh config load, so images cached
            // before it are fetched again.
            Glide.get(TaxophoneApplication.getContext())
                    .clearDiskCache();
        } else {
            configManager.setStatus(StatusHolder
                    .ValidationStatus.CACHE_CHECKED);
            observable.onComplete();
        }
        return observable.ignoreElements();
    }

    /**
     * Same cache-or-reload pattern as updateCustomization, applied to CrewRepository state; only
     * the completion or error of the reload is used.
     */
    private Completable updateRequirements(Company company) {
        BehaviorSubject<Boolean> observable = BehaviorSubject.create();

        CrewRepository crewRepository = CrewRepository.getInstance();
        boolean shouldUpdateListRequirements = CrewRepository.isStateOutdated(crewRepository.getCurrentState(), company);

        if (shouldUpdateListRequirements) {
            AppLogger.getInstance()
                    .logMessage(
                            AppDataProvider.class,
                            "shouldUpdateListRequirements == true");
            disposables.add(
                    crewRepository.reload()
                            .subscribeOn(
                                    Schedulers.io())
                            .subscribe(observable::onComplete,
                                    error -> {
                                        logRequirementsError(error);
                                        observable.onError(error);
                                    }));
        } else {
            // CACHE_CHECKED records that the cached state was accepted for this company without a
            // network call.
            crewRepository.setNetworkStatus(StatusHolder
                    .ValidationStatus.CACHE_CHECKED);
            observable.onComplete();
        }
        return observable.ignoreElements();
    }

    /**
     * Checks the stored order data for this company with OrderRepository.isMismatched. On a
     * mismatch it loads the data by the company key and clears the Glide disk cache; otherwise it
     * records CACHE_CHECKED for this company and completes.
     */
    private Completable updateTaxiCompany(Company company) {
        BehaviorSubject<Boolean> observable = BehaviorSubject.create();

        OrderRepository taxiCompanyRepository = OrderRepository.getInstance();
        boolean shouldUpdateTaxiCompany = OrderRepository.isMismatched(
                taxiCompanyRepository.getOrder(company), company);

        if (shouldUpdateTaxiCompany) {
            AppLogger.getInstance()
                    .logMessage(
                            TaxiCompanyActivity.class,
                            "shouldUpdateTaxiCompany == true");

            // The loaded ServerData goes to finishCompanyLoad, which only completes the subject;
            // nothing here stores the data.
            disposables.add(
                    taxiCompanyRepository
                            .loadOrderAsync(
                                    company
                                            .getKey())
                            .subscribeOn(
                                    Schedulers.io())
                            .subscribe(data -> finishCompanyLoad(
                                    observable,
                                    data),
                                    error -> {
                                        logTaxiCompanyError(error);
                                        observable.onError(error);
                                    }));

            Glide.get(TaxophoneApplication.getContext())
                    .clearDiskCache();
        } else {
            taxiCompanyRepository
                    .setOrderStatus(
                            StatusHolder
                                    .ValidationStatus.CACHE_CHECKED,
                            company);
            observable.onComplete();
        }
        return observable.ignoreElements();
    }

    /**
     * With a saved auth token, the session is restored first. A false result completes the subject
     * through filterNotReady and loads nothing more; a true result runs loadCompanyData, whose
     * merged loads complete the subject later. A restore error fails the subject and is logged.
     */
    private Completable updateCrewGroups(Company company) {
        BehaviorSubject<Boolean> observable = BehaviorSubject.create();

        AuthManager authManager = AuthManager.getInstance();
        if (authManager.hasAuthToken()) {
            // The cast selects RxJava's Predicate overload for the lambda; after the filter,
            // doOnSuccess and the success handler run only for a true result.
            disposables.add(
                    AuthManager.getInstance()
                            .restoreSession()
                            .subscribeOn(
                                    Schedulers.io())
                            .filter((Predicate<Boolean>) ready ->
                                    filterNotReady(
                                        observable, ready))
                            .doOnSuccess(ready ->
                                    loadCompanyData(
                                        observable,
                                        company,
                                        ready))
                            .subscribe(ready ->
                                    acceptFlag(ready),
                                    error -> failLoading(
                                            observable,
                                            error)));
        } else {
            // Without a token, the crew-type check runs on its own and its errors are only logged;
            // the flags below are set and the subject completes without waiting for it.
            Disposable subscription =
                    updateCrewTypes(company)
                            .subscribe(
                                    () -> onCrewTypesSkipped(),
                                    AppLogger
                                            .getInstance()::logException);
            disposables.add(subscription);

            setUpdated(true);
            setReady(true);
            observable.onComplete();
        }

        return observable.ignoreElements();
    }

    /**
     * Runs only after a successful session restore. It builds three loads (clients, price session,
     * order reload) and subscribes to them merged, so the outer subject completes when all three
     * do or fails on the first error. Each load is also subscribed on its own chain below to drive
     * one readiness flag.
     */
    private void loadCompanyData(
            BehaviorSubject<Boolean> observable,
            Company company,
            Boolean isReady) throws Exception {

        // The client and session loads keep only their completion; their values are dropped.
        Completable
                settings =
                ClientRepository.getInstance()
                        .loadClients()
                        .ignoreElement();

        Completable
                notifications =
                SessionManager.getInstance()
                        .loadOrders()
                        .ignoreElement();

        Completable orders =
                OrderManager.getInstance()
                        .reloadOrders();

        Completable loadList =
                Completable.mergeArray(
                        settings,
                        notifications,
                        orders);

        BehaviorSubject<Boolean> settingsObservable =
                BehaviorSubject.create();
        BehaviorSubject<Boolean> notificationsObservable =
                BehaviorSubject.create();
        BehaviorSubject<Boolean> ordersObservable =
                BehaviorSubject.create();

        // This merged subscription alone decides the result that updateCrewGroups, and through it
        // switchCompany, sees.
        Disposable loadListDisposable =
                loadList
                        .subscribe(
                                observable::onComplete,
                                error -> {
                                    logCrewGroupsError(error);
                                    observable.onError(error);
                                });
        disposables.add(loadListDisposable);

        // Runs the client load, then the crew-type check, then listener loading, each starting
        // only after the previous one completes. On success, resetProfile resets the price
        // SessionManager. finishUpdate runs in every case, including disposal, and errors are
        // swallowed.
        disposables.add(
                settings
                        .subscribeOn(Schedulers.io())
                        .andThen(updateCrewTypes(company))
                        .andThen(OrderDataManager
                                .getInstance()
                                .loadListeners()
                                .ignoreElement())
                        .doOnComplete(() -> resetProfile())
                        .doFinally(() ->
                                finishUpdate(
                                        settingsObservable))
                        .subscribe(
                                () -> onCustomizationSkipped(),
                                error -> ignoreRequirementsError(
                                        error)));

        // When the session load ends by completion, error or disposal, finishLoading marks the
        // provider ready; errors are otherwise dropped.
        disposables.add(
                notifications
                        .subscribeOn(Schedulers.io())
                        .doFinally(() -> finishLoading(
                                        notificationsObservable))
                        .subscribe(
                                () -> onSettingsSkipped(),
                                error -> ignoreNotification(
                                        error)));

        // requirementsReady gets true only when the order reload completes; doFinally completes
        // the local subject in every case, and errors are dropped.
        disposables.add(
                orders.subscribeOn(Schedulers.io())
                        .doFinally(ordersObservable::onComplete)
                        .doOnComplete(() ->
                                emitRequirementsReady())
                        .subscribe(
                                () -> onRequirementsSkipped(),
                                error -> ignoreError(
                                        error)));
    }

    /**
     * Does nothing; the chain's real effects happen in its doOnComplete and doFinally steps.
     */
    private static void onCustomizationSkipped() throws Exception {
    }

    private static void onSettingsSkipped() throws Exception {
    }

    private static void onRequirementsSkipped() throws Exception {
    }

    private static void onCrewTypesSkipped() throws Exception {
    }

    /**
     * Called only when every switchCompany step completes. onNext leaves the subject open, so a
     * later switch can emit true again as long as no error has ended it.
     */
    private void emitCustomizationReady() throws Exception {
        customizationReady
                .onNext(true);
    }

    private void emitRequirementsReady() throws Exception {
        requirementsReady.onNext(
                true);
    }

    /**
     * The loaded data is ignored; only completion is signalled.
     */
    private static void finishCompanyLoad(
            BehaviorSubject<Boolean> subject,
            ServerData data) throws Exception {
        subject.onComplete();
    }

    /**
     * Error path for the session restore: it first fails the updateCrewGroups subject, which fails
     * the switchCompany merge, and then logs the error.
     */
    private static void failLoading(
            BehaviorSubject<Boolean> subject,
            Throwable error) throws Exception {
        subject.onError(
                error);
        AppLogger.getInstance()
                .logException(
                        error);
    }

    /**
     * Receives the restored flag after loadCompanyData has run; nothing further is done with it.
     */
    private static void acceptFlag(Boolean aBoolean)
            throws Exception {
    }

    /**
     * Same cache-or-load pattern for crew types, decided by SelectionManager.isStale; the load
     * keeps only whether observeItems succeeds. It is called both from the no-token branch and
     * from the settings chain, and each call starts its own load.
     */
    private Completable updateCrewTypes(Company company) {
        BehaviorSubject<Boolean> observable = BehaviorSubject.create();

        SelectionManager selectionManager = SelectionManager.getInstance();
        boolean shouldUpdateListCrewTypes = SelectionManager.isStale(selectionManager.getCurrent(), company);

        if (shouldUpdateListCrewTypes) {
            AppLogger.getInstance()
                    .logMessage(
                            AppDataProvider.class,
                            "shouldUpdateListCrewTypes == true");

            disposables.add(
                    selectionManager.observeItems()
                            .ignoreElement()
                            .subscribeOn(
                                    Schedulers.io())
                            .subscribe(observable::onComplete,
                                    error -> {
                                        logCrewTypesError(error);
                                        observable.onError(error);
                                    }));
        } else {
            selectionManager.setState(StatusHolder.ValidationStatus.CACHE_CHECKED);
            observable.onComplete();
        }
        return observable.ignoreElements();
    }

    /**
     * Logs a failed order data load before updateTaxiCompany passes the error on to its subject.
     */
    private static void logTaxiCompanyError(Throwable error) throws Exception {
        AppLogger.getInstance()
                .logException(
                        error);
    }

    private static void logCrewGroupsError(Throwable error) throws Exception {
        AppLogger.getInstance()
                .logException(
                        error);
    }

    private static void logCrewTypesError(Throwable error) throws Exception {
        AppLogger.getInstance()
                .logException(
                        error);
    }

    private static void logRequirementsError(Throwable error) throws Exception {
        AppLogger.getInstance()
                .logException(
                        error);
    }

    private static void logCustomizationError(Throwable error) throws Exception {
        AppLogger.getInstance()
                .logException(
                        error);
    }

    // Completes the subject right away when the session is not ready; only ready values pass on
    private static boolean filterNotReady(BehaviorSubject<Boolean> subject, Boolean isReady) throws Exception {
        // Example: false completes the subject and is returned, so nothing passes and
        // loadCompanyData is skipped. True is returned unchanged and leaves the subject open for
        // loadCompanyData to complete.
        if (!isReady) {
            subject.onComplete();
        }
        return isReady;
    }

    /**
     * Errors from the separate side chains are discarded; load failures are logged by the merged
     * subscription in loadCompanyData.
     */
    private static void ignoreError(Throwable error) throws Exception {
    }

    private static void ignoreNotification(
            Throwable error) throws Exception {
    }

    private static void ignoreRequirementsError(
            Throwable error) throws Exception {
    }

    /**
     * Only success is forwarded; the date value is not used here.
     */
    private void onDateReceived(Date date) throws Exception {
        reloadSubject.onNext(true);
    }

    private void onDateError(Throwable error) throws Exception {
        reloadSubject.onNext(false);
    }

    /**
     * Discards the reloaded message list.
     */
    private static void onListReceived(
            List messages) throws Exception {
    }

    /**
     * onError ends customizationReady. After one failed switch it emits nothing more, and new
     * subscribers receive only that error.
     */
    private void onCustomizationError(Throwable error) throws Exception {
        customizationReady.onError(error);
    }

    /**
     * Runs only after the whole settings chain succeeds; it resets the imported price
     * SessionManager, not the session-package one.
     */
    private static void resetProfile() throws Exception {
        SessionManager.getInstance().resetAll();
    }

    /**
     * Runs through doFinally, so updated and crewTypesReady become true even when the settings
     * chain fails or is disposed.
     */
    private void finishUpdate(BehaviorSubject<Boolean> subject) throws Exception {
        setUpdated(true);
        subject.onComplete();
        crewTypesReady.onNext(true);
    }

    private void setUpdated(boolean updated) {
        this.updated = updated;
        updatedSubject.onNext(updated);
    }

    /**
     * Clears the cached state of the listed singletons, drops the stored location, marks the
     * session-package SessionManager unauthorized and cancels a pending refresh. It does not touch
     * this class's disposables.
     */
    private void resetCaches() {
        PushProvider.getInstance().clearInternal();
        SelectionManager.getInstance().reset();
        CrewRepository.getInstance().reset();
        SessionManager.getInstance().destroyInstance();
        AvailableCrewCache.getInstance().clearInstance();
        OrderManager.getInstance().release();
        LocationProvider.getInstance().resetTime();
        LocationProvider.getInstance().setLocation(null);
        CancelReasonRepository.getInstance().reset();
        OrderCacheManager.getInstance().clearInstance();
        // Written with its full name because the price SessionManager is imported under the same
        // simple name.
        ru.zenrenix.taxophone.provider.session.SessionManager
                .getInstance().setAuthorized(false);
        OrderDataManager
                .getInstance().reset();
        disposeRefresh();
    }

    /**
     * Releases the locale, message, client, auth and order subscriptions, then clears this class's
     * disposables, which cancels any loads switchCompany still has running.
     */
    private void resetSessionState() {
        LocaleManager.getInstance().release();
        MessageRepository.getInstance().clearCache();
        ClientRepository.getInstance().clearSubscriptions();
        AuthManager.getInstance().dispose();
        OrderManager.getInstance().clearDisposables();
        // Disposing triggers the doFinally steps in loadCompanyData, so ready, updated and
        // crewTypesReady can turn true during this clear.
        disposeAll();
    }

    /**
     * Sends the device language to the server when LocaleManager supports it, completing after the
     * send; an unsupported language completes at once and nothing is sent.
     */
    private Completable loadToken() {
        BehaviorSubject<Boolean> shouldObserveLocale =
                BehaviorSubject.create();

        Context context = TaxophoneApplication.getContext();
        String currentLanguage = LocaleManager.getInstance().getLanguageCode(context);
        boolean isSupported = LocaleManager.getInstance().isSupportedLanguage(currentLanguage);
        if (isSupported) {
            LanguageOption lanOption = new LanguageOption(
                            currentLanguage,
                            LanguageOption.LanguageKind.SYSTEM);
            disposables.add(
                    LocaleManager.getInstance()
                            .sendLocale(
                                    lanOption)
                            .subscribeOn(Schedulers.io())
                            .subscribe(
                                    shouldObserveLocale::onComplete,
                                    AppLogger
                                            .getInstance()::logException));
        } else {
            shouldObserveLocale.onComplete();
        }
        return shouldObserveLocale.ignoreElements();
    }

    private void disposeAll() {
        disposables.clear();
    }

    /**
     * Does nothing when scheduleRefresh never ran or the refresh has already ended.
     */
    private void disposeRefresh() {
        if (refreshDisposable != null && !refreshDisposable.isDisposed()) {
            refreshDisposable.dispose();
        }
    }

    /**
     * Full reset: discards the draft order, the saved draft and the route points, resets the price
     * session and logs out the session-package SessionManager before clearing caches.
     */
    public void resetAll() {
        OrderManager.getInstance().resetDraftOrder();
        OrderManager.getInstance().clearSavedDraftOrder();
        OrderManager.getInstance().resetRoutePoints();

        SessionManager.getInstance().resetAll();
        ru.zenrenix.taxophone.provider.session.SessionManager.getInstance().logout();

        resetCaches();
    }

    /**
     * Like resetAll, but it saves the current draft order and only resets the price session's
     * state, so the draft survives the logout.
     */
    public void resetPartial() {
        OrderManager.getInstance().saveDraftOrder();

        SessionManager.getInstance().resetState();
        ru.zenrenix.taxophone.provider.session.SessionManager.getInstance().logout();

        resetCaches();
    }

    /**
     * Startup reset: flags clients for refresh, clears the config, the session cache and the saved
     * draft, and resets the auth loading subject, then runs both resetCaches and
     * resetSessionState. It neither logs out nor resets the readiness flags.
     */
    public void initialize() {
        ClientRepository.getInstance().markNeedsRefresh();

        ConfigManager.getInstance().clear();
        SessionManager.getInstance().clearCache();
        OrderManager.getInstance().clearSavedDraftOrder();

        AuthManager.getInstance().resetLoadingSubject();

        resetCaches();
        resetSessionState();
    }

    public BehaviorSubject<Boolean> getCustomizationReady() {
        return customizationReady;
    }

    /**
     * Reads versionName from this app's own package info; a failed lookup is rethrown as an
     * unchecked RuntimeException.
     */
    public String getVersionName() {
        Context context = TaxophoneApplication.getContext();

        try {
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(
                            context
                                    .getPackageName(),
                            0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(
                    "Could not get package name: " + e);
        }
    }

    public String getBuildFlavor() {
        return BuildConfigHelper.getAppId();
    }

    public BehaviorSubject<Boolean> getRequirementsReady() {
        return requirementsReady;
    }

    public BehaviorSubject<Boolean> getCrewTypesReady() {
        return crewTypesReady;
    }

    public BehaviorSubject<Boolean> getReadySubject() {
        return readySubject;
    }

    public boolean isReady() {
        return ready;
    }

    public BehaviorSubject<Boolean> getUpdatesObservable() {
        return updatedSubject;
    }

    public boolean isUpdated() {
        return updated;
    }

    public io.reactivex.processors.BehaviorProcessor<Boolean> observeServerTimeCheck() {
        return reloadSubject;
    }

    /**
     * Parses the api_version string resource. An empty value gives 0, and a value that fails to
     * parse is logged and also gives 0; for example "2.5" returns 2.5.
     */
    public double getApiVersion() {
        String value = TaxophoneApplication.getContext()
        .getString(R.string.api_version);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            AppLogger.getInstance().logException(exception);
        }

        return 0;
    }

    /**
     * Disposes the subscription that is running this callback, once the cache clear has finished.
     */
    private void refreshData() throws Exception {
        refreshDisposable.dispose();
    }

    /**
     * Clears the Glide disk cache on an io thread and keeps the subscription so resetCaches can
     * cancel it; failures are logged.
     */
    public void scheduleRefresh() {
        refreshDisposable = Completable.fromAction(() -> clearGlideCache())
                .observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(
                        () -> refreshData(),
                        AppLogger
                                .getInstance()::logException);
    }

    private static void clearGlideCache() throws Exception {
        Glide.get(TaxophoneApplication.getContext()).clearDiskCache();
    }
}
