/*
 * Runs the startup splash: it waits for either a location fix or a 4-second timer while loading
 * services and permissions, then routes to the next screen. onCreate checks whether location can
 * be used. If it can, a location request, the timer and the dots animation all start; otherwise
 * loading is finished at once. Whichever of the location or the timer comes first calls
 * finishLoading, which emits true on finishSubject exactly once. In parallel, onCodeSent (also
 * reached through onTryAgain) loads the services, requests permissions and calls openNextScreen.
 * That either opens city or program selection, or waits until finishSubject and customization
 * readiness are both true before opening the auth or main screen.
 */
package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.analytics.AnalyticsManager;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.auth.core.AuthException;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.location.LocationProvider;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import ru.zenrenix.taxophone.util.DrawableUtils;
import ru.zenrenix.taxophone.util.PhoneDialer;
import ru.zenrenix.taxophone.view.activities.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.dialogs.DataLossDialog;
import ru.zenrenix.taxophone.view.dialogs.NetworkErrorDialog;

public class InitialActivity extends SplashActivity implements NetworkErrorDialog.NetworkErrorListener, DataLossDialog.DataLossListener {

    /**
     * Both are disposed and nulled in onDestroy so that no timer or dots callback reaches a
     * destroyed activity.
     */
    private Disposable timerDisposable, dotsAnimationDisposable;

    /**
     * Set only inside finishLoading. The timer and location callbacks also read it, but only to
     * decide whether to log which source ended the wait.
     */
    private AtomicBoolean finished = new AtomicBoolean(false);

    /**
     * A BehaviorSubject replays its last value, so subscribeToLocationReady still sees true even
     * if loading finished before it subscribed.
     */
    private BehaviorSubject<Boolean> finishSubject = BehaviorSubject.create();

    private TextView dotsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // locationPriority may finish loading immediately; its result decides whether the waiting
        // UI is shown or hidden.
        onPrivacyChanged(locationPriority());
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super.onDestroy so no further ticks touch the views.
        disposeTimer();
        disposeDotsAnimation();

        super.onDestroy();
    }

    private void disposeTimer() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    private void disposeDotsAnimation() {
        if (dotsAnimationDisposable != null && !dotsAnimationDisposable.isDisposed()) {
            dotsAnimationDisposable.dispose();
            dotsAnimationDisposable = null;
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, InitialActivity.class));
    }

    private void onCrewListReset() {
        // Gives the progress bar background the same computed color as the text.
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setBackgroundColor(usesDeviceProvider());
    }

    // Cycles the waiting dots: "", ".", "..", "..."
    private void updateDots(long time) {
        String dots;
        // Works from the current text length, so dotsView must already be set by onPrivacyChanged.
        // For example, ".." has length 2 and becomes "...". Any length above 3 leaves the text
        // unchanged.
        switch (dotsView.getText().toString().length()) {
            case 0:
                dots = ".";
                break;
            case 1:
                dots = "..";
                break;
            case 2:
                dots = "...";
                break;
            case 3:
                dots = "";
                break;
            default:
                return;
        }
        dotsView.setText(dots);
    }

    private void handleError(Throwable e) throws Exception {
        // A TimeZoneException is dropped without logging or a dialog; every other error is logged
        // and opens the network error dialog with this activity as listener.
        if (e instanceof TimeZoneManager.TimeZoneException) {
            return;
        }
        AppLogger.getInstance().logException(e);

        super.showNetworkErrorDialog(this);
    }

    private void onDeclineRate() {
        // Hides the message, dots and progress bar. handleConnectivityChange also calls this just
        // before leaving for the next screen.
        findViewById(R.id.msg).setVisibility(View.GONE);

        dotsView.setVisibility(View.GONE);

        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    // Text color that contrasts with the splash background
    private int usesDeviceProvider() {
        // A brightness below 127 gives the color darkened by 0.45; otherwise it is lightened by
        // 0.65.
        int color = DrawableUtils.getDrawableColor(R.drawable.splash);
        return DrawableUtils.getBrightness(color) < 127
                ? DrawableUtils.darken(color, 0.45f)
                : DrawableUtils.lighten(color, 0.65f);
    }

    private boolean locationPriority() {
        boolean acceptable;

        // From API 23 the runtime permission must be granted and a location provider enabled;
        // older versions grant permissions at install time, so only the provider is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            acceptable = hasLocationPermission() && isLocationProviderEnabled();
        else
            acceptable = isLocationProviderEnabled();

        // On success this starts the location request and the 4-second fallback timer. On failure
        // it finishes loading immediately so that routing does not wait for coordinates.
        if (acceptable) {
            requestLocation();
            gpsUsageMessage();
            return true;
        } else {
            AppLogger.getInstance().logTaggedMessage(getClass(), "Initial_load", "gps disabled");
            disposeTimer();
            finishLoading();
            return false;
        }
    }

    private void requestLocation() {
        // Only the arrival of a location matters; deliverLocation ignores its value.
        requestLocationWithListener(this::deliverLocation, false);
    }

    private void deliverLocation(Location location) {
        onCoordinatesObtained();
    }

    private void onCoordinatesObtained() {
        // Logs only if the location beat the timer. It always cancels the timer and calls
        // finishLoading, which ignores repeat calls.
        if (!finished.get()) {
            AppLogger.getInstance().logTaggedMessage(getClass(), "Initial_load", "exit by coords obtained");
        }
        disposeTimer();
        finishLoading();
    }

    private void gpsUsageMessage() {
        // A 4000 ms timer runs on the io scheduler and fires on the main thread; errors are only
        // logged.
        timerDisposable = Completable
                .timer(4000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTimerExpired, AppLogger.getInstance()::logException);
    }

    private void onTimerExpired() {
        // May run after a location has already arrived, in which case finishLoading does nothing.
        if (!finished.get()) {
            AppLogger.getInstance().logTaggedMessage(getClass(), "Initial_load", "exit by timer");
        }
        finishLoading();
    }

    // Ends the wait for coordinates only once, whichever source comes first
    private void finishLoading() {
        // The class-level lock makes check-then-set atomic, so LocationProvider.setActive and the
        // subject emission happen at most once even if both sources fire together.
        synchronized (InitialActivity.class) {
            if (!finished.get()) {
                LocationProvider.getInstance().setActive(true);
                finished.set(true);

                finishSubject.onNext(true);
            }
        }
    }

    private Observable<Boolean> observeLocationReady() {
        // combineLatest emits only after both sources have emitted at least once, and then on
        // every later change. For example, customization true with loading not yet finished gives
        // no emission; once finishSubject emits true, true is emitted.
        return Observable.combineLatest(AppDataProvider.getInstance().getCustomizationReady(), finishSubject, InitialActivity::bothTrue);
    }

    private static Boolean bothTrue(Boolean enabled, Boolean available) throws Exception {
        return enabled && available;
    }

    private void providerName() {
        // Ticks every 750 ms, so one full cycle of four dot states lasts 3 seconds.
        dotsAnimationDisposable = Observable.interval(750, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateDots, AppLogger.getInstance()::logException);
    }

    /**
     * granted is true when locationPriority accepted location. dotsView is assigned here on both
     * branches, which updateDots and onDeclineRate rely on.
     */
    protected void onPrivacyChanged(boolean granted) {
        TextView message = findViewById(R.id.msg);
        dotsView = findViewById(R.id.dots);
        if (granted) {
            int color = usesDeviceProvider();
            message.setTextColor(color);
            message.setText(R.string.initial_activity_obtaining_coordinates_msg);
            dotsView.setTextColor(color);
            dotsView.setText("");
            providerName();
            onCrewListReset();
        }
        else
            onDeclineRate();
    }

    private CompletableSource requestPermissionsCompletable() throws Exception {
        // ignoreElements drops the per-permission results, so a denial does not stop the chain;
        // the toasts from the permission helpers still appear.
        return requestLocationAndStoragePermissions().ignoreElements();
    }

    @Override
    public void onPositive() {
        // Only null is filtered here, so an empty string still reaches the dialer.
        String phone = OrderRepository.getInstance().getFirstPhone();
        if (phone != null) {
            PhoneDialer.dial(this, phone);
        }
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onCall() {
        // A null or empty office phone does nothing and the activity stays open; otherwise it
        // dials and finishes.
        String phone = OrderRepository.getInstance().getTaxiOfficePhone();
        if (!TextUtils.isEmpty(phone)) {
            PhoneDialer.dial(this, phone);
            finish();
        }
    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onChooseAnotherVtm() {
        super.onDone();
    }

    @Override
    public void onTryAgain() {
        // A retry reruns the whole load, permission and routing chain.
        onCodeSent();
    }

    @Override
    public void onCodeSent() {
        // ensureLoaded runs on io. The permission request is deferred until after the switch to
        // the main thread. openNextScreen then runs on io because of the final observeOn.
        Disposable disposable = VirtualServicesManager.getInstance().ensureLoaded()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .andThen(Completable.defer(this::requestPermissionsCompletable))
                .observeOn(Schedulers.io())
                .subscribe(this::openNextScreen, this::handleError);
        // Tracked in disposables alongside the activity's other subscriptions.
        disposables.add(disposable);
    }

    @Override
    public void onLoadFailed() {
        // Passes the launch intent to SessionManager.handleIntent.
        SessionManager.getInstance().handleIntent(getIntent());
    }

    public void openNextScreen() {
        // City selection takes precedence over program selection; either one opens its screen and
        // finishes this activity. Otherwise the selected company is saved and the activity stays
        // until the location wait ends, which is why this branch returns early.
        if (VirtualServicesManager.getInstance().shouldSelectCity()) {
            SelectCityActivity.startForChange(this);
        } else if (VirtualServicesManager.getInstance().shouldSelectProgram()) {
            SelectVtmActivity.startKeepSelection(this);
        } else {
            saveStartupData();

            subscribeToLocationReady();

            return;
        }

        finish();
    }

    private void saveStartupData() {
        Company selectedProgram = VirtualServicesManager.getInstance().getSelectedProgram();
        AppDataProvider.getInstance().switchCompany(selectedProgram);
    }

    private void subscribeToLocationReady() {
        // Results are delivered on the main thread because the handler starts activities and
        // changes views.
        Disposable disposable = observeLocationReady()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleConnectivityChange, this::handleLocationError);

        disposables.add(disposable);
    }

    private void handleConnectivityChange(Boolean connected) throws Exception {
        // False emissions are ignored. The auth screen opens only when both shouldRegister and
        // shouldConfirm are true; otherwise the main screen opens. After either, the default
        // locale is applied if the current one is excluded, an analytics event is logged and this
        // activity finishes.
        if (connected) {
            AuthManager authManager = AuthManager.getInstance();

            if (authManager.shouldRegister() && authManager.shouldConfirm()) {
                onDeclineRate();
                AuthActivity.start(this);
            } else {
                onDeclineRate();
                MainActivity.start(this);
            }

            if (LocaleManager.getInstance().isLocaleExcluded(this)) {
                LocaleManager.getInstance().applyDefaultLocale();
            }
            AnalyticsManager.getInstance().logDriverLocationEvent();

            finish();
        }
    }

    private void handleLocationError(Throwable error) throws Exception {
        // Three AuthException subtypes each map to their own dialog, any other error opens the
        // network error dialog, and every error is logged afterwards.
        if (error instanceof AuthException.BlockedAuthException) {
            showMobileAppNotAllowedDialog();
        } else if (error instanceof AuthException.UnauthorizedAuthException) {
            showClientNotRegisteredDialog();
        } else if (error instanceof AuthException.BlackListedAuthException) {
            showBlackListDialog();
        } else {
            showNetworkErrorDialog(this);
        }

        AppLogger.getInstance().logException(error);
    }

    protected void showBlackListDialog() {
        // This activity is the listener, so the dialog's callbacks come back to the overrides
        // above.
        DataLossDialog dialog = new DataLossDialog();
        dialog.setListener(this);

        dialog.show(getSupportFragmentManager(), "BLACK_LIST_DIALOG_TAG");
    }
}
