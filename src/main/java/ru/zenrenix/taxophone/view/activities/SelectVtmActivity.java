/*
 * Lists the companies (programs) the user can pick from: those of the forced city when one is set,
 * otherwise all of them. An empty list opens the network error dialog instead. Picking one stores
 * it as the last program, adopts the program's matching city, locks the choice and moves on to
 * TaxiCompanyActivity. The static starters set the from-settings flag, which decides whether back
 * returns to SelectCityActivity.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.util.PhoneDialer;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.adapters.VtmAdapter;
import ru.zenrenix.taxophone.view.dialogs.NetworkErrorDialog;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectVtmActivity extends RestartingActivity implements NetworkErrorDialog.NetworkErrorListener {


    /**
     * Leaves the from-settings flag at whatever value it last had.
     */
    public static void startSimple(Context context) {
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void startResetSelection(Context context) {
        VirtualServicesManager.getInstance().setFromSettings(true);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    public static void startKeepSelection(Context context) {
        VirtualServicesManager.getInstance().setFromSettings(false);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }

    /**
     * Copies the selected city into the forced city, so the list opens filtered to that city.
     */
    public static void start(Context context) {
        VirtualServicesManager.getInstance().setFromSettings(false);
        GeoObject geoObject = VirtualServicesManager.getInstance().getSelectedCity();
        VirtualServicesManager.getInstance().setForcedCity(geoObject);
        Intent intent = new Intent(context, SelectVtmActivity.class);
        context.startActivity(intent);
    }
    private VtmAdapter mAdapter;
    private List<Company> programs = Collections.emptyList();


    private void onCompanySelected(int position) {
        VirtualServicesManager service = VirtualServicesManager.getInstance();
        service.setLastProgram(programs.get(position));
        // Only a city the program actually serves is synced and forced; otherwise the earlier
        // forced city stays.
        final GeoObject cityForProgram = setTabsVisibility(position);
        if (cityForProgram != null) {
            service.syncCity(cityForProgram);
            service.setForcedCity(cityForProgram);
        }
        service.setLocked(true);
        // finish() follows the start so this screen does not stay on the back stack.
        TaxiCompanyActivity.startResetSelection(this);
        finish();
    }

    // Returns the program's city that matches the previously forced city, if any
    private GeoObject setTabsVisibility(int position) {
        if (programs == null) return null;
        final Company changedCompany = programs.get(position);
        if (changedCompany == null) return null;
        final List<GeoObject> availableCities = programs.get(position).getGeoObjects();
        if (availableCities != null && !availableCities.isEmpty()) {
            // If the forced city is city A and the program's list holds an object equal to A, that
            // listed object is returned. A null forced city matches nothing, since equals is
            // called on each listed city.
            GeoObject previouslySelectedCity = VirtualServicesManager.getInstance().getForcedCity();
            for (GeoObject city : programs.get(position).getGeoObjects()) {
                if (city.equals(previouslySelectedCity)) {
                    return city;
                }
            }
        }
        return null;
    }

    @Override
    public void onTryAgain() {
        restartApp();
    }

    @Override
    public void onCall() {
        final String phone = OrderRepository.getInstance().getTaxiOfficePhone();
        // With no office phone on record, the tap does nothing and the screen stays open.
        if (!TextUtils.isEmpty(phone)) {
            PhoneDialer.dial(this, phone);
            finish();
        }
    }

    @Override
    public void onChooseAnotherVtm() {

    }

    @Override
    public void onExit() {
        finish();
    }

    @Override
    public void onBackPressed() {
        final VirtualServicesManager management = VirtualServicesManager.getInstance();
        // When opened from settings, back opens SelectCityActivity and finishes.
        // super.onBackPressed still runs afterwards in both cases.
        if (management.isFromSettings()) {
            SelectCityActivity.start((Context) this);
            finish();
        }
        super.onBackPressed();
    }

    private void onLoadFailed() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackgroundType(ColorScheme.SECONDARY_ACCENT);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(false);
        // The top bar's back button routes through onBackPressed, so it follows the same
        // from-settings rule.
        topBarView.setClickListener(v -> onLoggingButtonClick(v));
    }

    private void onCodeSent() {
        mAdapter = new VtmAdapter(this);
        mAdapter.setOnItemSelectedListener(position -> onCompanySelected(position));
        RecyclerView recyclerView = findViewById(R.id.select_vtm_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
    }

    private void onLoggingButtonClick(View v) {
        onBackPressed();
    }

    private void onDone() {
        final GeoObject previouslySelectedCity = VirtualServicesManager.getInstance().getForcedCity();
        if (previouslySelectedCity != null) {
            programs = VirtualServicesManager.getInstance().getProgramsForCity(previouslySelectedCity);
        } else {
            programs = VirtualServicesManager.getInstance().getAllPrograms();
        }
        // An empty list, filtered or not, is treated as a load failure and the adapter is left
        // empty.
        if (!programs.isEmpty()) {
            mAdapter.setVtms(programs);
        } else {
            showNetworkErrorDialog(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_vtm);
        onLoadFailed();
        onCodeSent();
        // The adapter must already exist here, because onDone hands it the loaded list.
        onDone();
    }

    @Override
    protected void onDestroy() {
        // Clears Glide's in-memory image cache when the screen goes away.
        com.bumptech.glide.Glide.get((Context) this).clearMemory();
        super.onDestroy();
    }



}
