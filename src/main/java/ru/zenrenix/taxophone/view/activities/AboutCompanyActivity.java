/*
 * Shows the about-company screen with three switches and a few links, and keeps the switches in
 * step with app state. onCreate wires the links and top bar, sets the push switch, and sets the
 * email switch through onLoadFailed, which may first load clients on an io thread. onResume reads
 * the location permissions into the GPS switch and then arms its listener to open the app settings
 * page; onPause re-arms that listener so it does nothing. Email switch changes go to
 * AuthManager.authenticate, and all Rx subscriptions sit in one CompositeDisposable that onDestroy
 * clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.clients.ClientRepository;
import ru.zenrenix.taxophone.provider.order.model.ClientInfo;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.map.MapProvider;
import ru.zenrenix.taxophone.provider.push_provider.PushProvider;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class AboutCompanyActivity extends RestartingActivity {

    private SwitchCompat gpsSwitch;
    private SwitchCompat pushSwitch;
    private SwitchCompat emailSwitch;
    /**
     * Holds the client-load and authenticate subscriptions so onDestroy can dispose any that are
     * still pending.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public static void start(Context context) {
        Intent aboutCompanyIntent = new Intent(context, AboutCompanyActivity.class);
        context.startActivity(aboutCompanyIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_company);
        ((TextView) findViewById(R.id.privacy_content)).setOnClickListener(this::onPrivacyClicked);
        ((TextView) findViewById(R.id.personal_data_request)).setOnClickListener(this::onPersonalDataClicked);
        TextView yandexMapTerms = findViewById(R.id.yandex_map_terms);
        yandexMapTerms.setOnClickListener(this::onLogoClick);
        // The map terms link is visible only when the current map type is YANDEX; otherwise it is
        // GONE and takes no layout space.
        yandexMapTerms.setVisibility(MapProvider.MapType.YANDEX.equals(MapProvider.getInstance().getMapType()) ? View.VISIBLE : View.GONE);
        gpsSwitch = findViewById(R.id.gps_request_switcher);
        pushSwitch = findViewById(R.id.push_request_switcher);
        emailSwitch = findViewById(R.id.email_info_switcher);
        // The GPS switch gets no listener here; onResume arms it after reading the permissions.
        onClosed();
        onCodeSent();
        onLoadFailed();
    }

    @Override
    protected void onDestroy() {
        // Cleared before super so that results arriving after destruction never reach emailSwitch
        // or the repository callbacks.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPrivacyChanged(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onDone runs while either no listener (first launch) or the listener set by onPause with
        // enabled false is installed, so setting the checked state from permissions does not open
        // the settings screen; only afterwards is the opening listener armed.
        onDone();
        onPrivacyChanged(true);
    }

    private void onClosed() {
        TopBarView rootView = findViewById(R.id.top_bar_view);
        rootView.setShouldShowTitle(true);
        rootView.setBackButtonState(true, false);
        rootView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
        rootView.setTitle(getString(R.string.activity_about_company_title));
        rootView.setClickListener(this::onLoggingButtonClick);
    }

    private void onPositive() {
        Company selectedProgram = VirtualServicesManager.getInstance().getSelectedProgram();
        // The address comes from the order data of the selected program and is passed as a mailto
        // URI, so any app handling mailto can open it.
        String email = OrderRepository.getInstance().getOrder(selectedProgram).getData().getEmail();
        Intent emailIntent  = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email));
        AboutCompanyActivity.this.startActivity(emailIntent);
    }

    private void onRate() {
        Uri privacyPolicyUri = Uri.parse("https://yandex.ru/legal/maps_termsofuse/");
        Intent privacyPolicyIntent  = new Intent(Intent.ACTION_VIEW, privacyPolicyUri);
        AboutCompanyActivity.this.startActivity(privacyPolicyIntent);
    }

    private void onRemindLater() {
        // Blocked or registered accounts get no email row at all: the switch, its message and its
        // comment are all hidden.
        if (AuthManager.getInstance().isAccountBlocked() || AuthManager.getInstance().isRegistered()) {
            emailSwitch.setVisibility(View.GONE);
            findViewById(R.id.email_info_msg).setVisibility(View.GONE);
            findViewById(R.id.email_info_comment).setVisibility(View.GONE);
        } else {
            ClientInfo clientInfo = ClientRepository.getInstance().getSelectedClient();
            // Enabled only when a selected client exists with a non-empty email; checked also
            // needs isUseEmailInforming, so a client with an email but informing off shows enabled
            // and unchecked, and a null client shows disabled and unchecked.
            emailSwitch.setEnabled(clientInfo != null && !TextUtils.isEmpty(clientInfo.getEmail()));
            emailSwitch.setChecked(clientInfo != null && !TextUtils.isEmpty(clientInfo.getEmail()) && clientInfo.isUseEmailInforming());
            // Attached after setChecked, so the initial state does not send an authenticate
            // request.
            emailSwitch.setOnCheckedChangeListener(onDeclineRate());
        }
    }

    private CompoundButton.OnCheckedChangeListener onDeclineRate() {
        return (buttonView, isChecked) -> {
            sendEmailInfo(isChecked);
        };
    }

    private void onCodeSent() {
        // Mirrors PushProvider's flag; the listener is attached afterwards so the startup value is
        // not written back.
        pushSwitch.setChecked(PushProvider.getInstance().isPushAvailable());
        pushSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            onPushSwitchChanged(buttonView, isChecked);
        });
    }

    private void onPrivacyChanged(boolean enabled) {
        // Each call replaces the previous listener, and the captured enabled flag decides whether
        // a toggle opens the settings page.
        gpsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            openAppSettings(enabled, buttonView, isChecked);
        });
    }

    private static void onPushSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        PushProvider.getInstance().setPushAvailable(isChecked);
    }

    private void onDone() {
        boolean gpsEnabledFine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean gpsEnabledCoarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Either fine or coarse location permission counts as on.
        gpsSwitch.setChecked(gpsEnabledFine || gpsEnabledCoarse);
    }

    private void onLogoClick(View view) {
        onRate();
    }

    private void onLoadFailed() {
        if (AuthManager.getInstance().isRegistered()) {
            onRemindLater();
        } else if (AuthManager.getInstance().hasAuthToken()) {
            // Registered accounts and accounts without a token skip this load; with a token,
            // onRemindLater runs only once the load ends, in onLoaded on success or logError on
            // failure, so the email switch reflects the client state at that point.
            Disposable subscription = ClientRepository.getInstance()
                    .loadClients()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(clients -> {
                        onLoaded(clients);
                    }, error -> {
                        logError(error);
                    });
            disposables.add(subscription);
        } else {
            onRemindLater();
        }
    }

    /**
     * Ignores the list and rebuilds the email switch from the repository's selected client.
     */
    private void onLoaded(List clients) throws Exception {
        onRemindLater();
    }

    private void openAppSettings(boolean enabled, CompoundButton buttonView, boolean isChecked) {
        if (enabled) {
            Intent appSettingsIntent = new Intent();
            appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package URI with this app's name makes the settings app open this app's details
            // page.
            appSettingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(appSettingsIntent);
        }
    }

    private void sendEmailInfo(boolean isChecked) {
        String userName = AuthManager.getInstance().getUserName();
        String login = AuthManager.getInstance().getLogin();
        String clientName = ClientRepository.getInstance().getSelectedClientName();

        // Without a selected client name nothing is sent and the switch keeps the position the
        // user gave it.
        if (TextUtils.isEmpty(clientName)) {
            return;
        }

        // Passes login, user name, an empty string and the new switch state; the result is handled
        // on the main thread.
        Disposable authSubscription = AuthManager.getInstance()
                .authenticate(login, userName, "", isChecked)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((success) -> { clearEmailSettings(success); }, (error) -> { handleLocationError(error); });
        disposables.add(authSubscription);
    }

    private void clearEmailSettings(boolean success) {
        // Runs only on a true result with a selected client; the client's email is emptied,
        // informing is turned off and the switch is disabled, matching what onRemindLater would
        // show for that client.
        if (success && ClientRepository.getInstance().getSelectedClient() != null) {
            ClientRepository.getInstance().getSelectedClient().setEmail("");
            ClientRepository.getInstance().getSelectedClient().setUseEmailInforming(false);
            emailSwitch.setEnabled(false);
        }
    }

    private void handleLocationError(Throwable error) {
        AppLogger.getInstance().logException(error);
        // After a failed request the switch is put back to checked.
        emailSwitch.setChecked(true);
    }

    private void logError(Throwable error) throws Exception {
        AppLogger.getInstance().logException(error);
        // The email switch is still set up after a failed client load, using whatever client is
        // currently selected.
        onRemindLater();
    }

    private void onPersonalDataClicked(View view) {
        onPositive();
    }

    private void onPrivacyClicked(View view) {
        PrivacyPolicyActivity.start(this);
    }

    private void onLoggingButtonClick(View view) {
        // The top bar's back button behaves like the system back action.
        this.onBackPressed();
    }
}
