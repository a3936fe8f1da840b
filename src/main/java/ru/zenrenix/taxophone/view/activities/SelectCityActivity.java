/*
 * Lets the user pick a city either from the current device location or from a list, then restarts
 * the app flow for that city. The static starters set VirtualServicesManager's filtered flag,
 * which decides whether the top bar shows a back arrow. The order in onCreate matters:
 * onRemindLater creates cityAdapter before onDeclineRate fills it and the cities field, which list
 * clicks index into. Both the location row and the list items end in onCitySelected, which forces
 * the city and then moves on to VTM selection, asks for confirmation, or completes the switch.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.GeoObject;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.geo.LocationUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartingActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.CityAdapter;
import ru.zenrenix.taxophone.view.dialogs.ChangeVtmDialog;
import ru.zenrenix.taxophone.view.view.cancel.ColorScheme;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class SelectCityActivity extends RestartingActivity {

    /**
     * Assigned in onPositive; onLoadFailed checks it for null before use.
     */
    TopBarView topBarView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    public static void startForFirstRun(Context context) {
        // filtered=true makes onPositive show a back arrow, and startForChange sets it false,
        // which hides the arrow. Plain start leaves the flag as it was.
        VirtualServicesManager.getInstance().setFiltered(true);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    public static void startForChange(Context context) {
        VirtualServicesManager.getInstance().setFiltered(false);
        context.startActivity(new Intent(context, SelectCityActivity.class));
    }

    TextView currentLocationTitle;
    TextView locationView;

    TextView manualSelectionTitle;

    private CityAdapter cityAdapter;

    private List<GeoObject> cities;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_select_city);

        currentLocationTitle = findViewById(R.id.select_city_activity_current_location_title);
        manualSelectionTitle = findViewById(R.id.select_city_activity_manual_selection_title);


        onCodeSent();
        onDone();
        onPositive();
        onRate();
        onRemindLater();
        onDeclineRate();
    }

    private void onCodeSent() {
        if (currentLocationTitle != null) {
            currentLocationTitle.setText(R.string.activity_select_city_location_title);
        }
    }

    private void onClosed() {
        if (locationView != null) {
            locationView.setText(R.string.activity_select_city_location_default);
        }
    }

    private void onDone() {
        if (manualSelectionTitle != null) {
            manualSelectionTitle.setText(R.string.activity_select_city_list_title);
        }
    }

    private void onPositive() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setBackgroundType(ColorScheme.ACCENT);
        topBarView.setShouldShowTitle(true);
        topBarView.setTitleGravity(Gravity.START);
        onLoadFailed();

        if (VirtualServicesManager.getInstance().isFiltered()) {
            topBarView.setBackButtonState(true, false);
            topBarView.setClickListener(this::onLoggingButtonClick);
        } else {
            topBarView.setBackButtonState(false, false);
        }
    }

    private void onRate() {
        locationView = findViewById(R.id.select_city_activity_location);

        onClosed();
        // The location arrives asynchronously through deliverLocation; until then locationView
        // shows the default text set by onClosed.
        requestLocationWithListener(this::deliverLocation, false);
    }

    private void deliverLocation(Location location) {
        // Passes false here, while the list uses getAvailableCities(true), so the location match
        // may draw on a different set of cities than the list shows.
        List<GeoObject> cities = VirtualServicesManager.getInstance().getAvailableCities(false);

        // There is no break: every city whose area contains the point overwrites the text and
        // click listener, so the last match in list order wins. If no city matches, the default
        // text stays and the row gets no click listener.
        for (GeoObject city : cities) {
            if (LocationUtils.isInsideArea(location.getLatitude(), location.getLongitude(), city.getType(),
                    city.getLocation())) {
                locationView.setText(city.getName());

                // The text color becomes accent only for a favorite, and nothing here resets it to
                // another color.
                if (city.isFavorite()) {
                    locationView.setTextColor(ContextCompat.getColor(SelectCityActivity.this,
                            R.color.accent));
                }

                locationView.setOnClickListener((v) -> onCityClicked(city, v));
            }
        }
    }

    private void onCityClicked(GeoObject city, View v) {
        onCitySelected(city);
    }

    private void onRemindLater() {
        cityAdapter = new CityAdapter(this);
        VirtualServicesManager virtualServicesManager = VirtualServicesManager.getInstance();
        cityAdapter.setOnItemSelectedListener((index) -> selectCityAt(virtualServicesManager, index));
        RecyclerView recyclerView = findViewById(R.id.select_city_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(cityAdapter);
    }

    private void selectCityAt(VirtualServicesManager virtualServicesManager, int index) {
        // Indexes the cities field loaded in onDeclineRate, so adapter positions must match that
        // list. The GeoObject returned by applyCityChoice is what gets selected, not the raw list
        // entry.
        onCitySelected(virtualServicesManager.applyCityChoice(cities.get(index)));
    }

    private void onCitySelected(GeoObject city) {
        VirtualServicesManager.getInstance().setForcedCity(city);

        // With multiple cities the user goes on to SelectVtmActivity in reset mode, and this
        // screen closes without calling completeCitySelection.
        if (VirtualServicesManager.getInstance().hasMultipleCities()) {
            SelectVtmActivity.startResetSelection(this);
            finish();
        } else {
            // Switching to another company while orders exist needs confirmation first
            if (city.getCompany() != null && VirtualServicesManager.getInstance().getSelectedProgram() != null
                    && !city.getCompany().equals(VirtualServicesManager.getInstance().getSelectedProgram())
                    && OrderManager.getInstance().getOrdersCount() > 0) {
                // Confirming in the dialog runs the same completeCitySelection as the branch with
                // no company conflict.
                showChangeVtmDialog((ChangeVtmDialog.Listener) () -> confirmCitySelection(city));
            } else {
                completeCitySelection(city);
            }
        }
    }

    private void confirmCitySelection(GeoObject city) {
        completeCitySelection(city);
    }

    private void completeCitySelection(GeoObject city) {
        // The city is stored, auto-selection runs, app data is re-initialised for it, and
        // InitialActivity restarts the flow before this screen finishes.
        VirtualServicesManager.getInstance().selectCity(city);
        VirtualServicesManager.getInstance().autoSelectCity();
        AppDataProvider.getInstance().initialize();
        InitialActivity.start(SelectCityActivity.this);
        finish();
    }

    private void onLoadFailed(){
        if (topBarView != null){
            topBarView.setTitle(getString(R.string.activity_select_city_title));
            topBarView.refreshViews();
        }
    }

    private void onDeclineRate() {
        // Must run after onRemindLater, which creates cityAdapter; the list kept in the field is
        // what selectCityAt reads.
        cities = VirtualServicesManager.getInstance().getAvailableCities(true);
        cityAdapter.setCities(cities);
    }

    private void onLoggingButtonClick(View view) {
        onBackPressed();
    }
}
