/*
 * Acts as a single shared entry point that runs address searches through GeocodingManager and
 * exposes geocoding and map settings from SearchSettings, plus an order check from OrderManager.
 * The search methods wrap synchronous lookups in RxJava Singles, so no work happens until a caller
 * subscribes. Three boolean flags hold map state that callers set and read back, with no other
 * logic around them.
 */
package ru.zenrenix.taxophone.provider.address3;

import android.text.TextUtils;

import io.reactivex.Single;

import java.util.ArrayList;

import ru.zenrenix.taxophone.provider.address.GeocodingManager;
import ru.zenrenix.taxophone.provider.address.SearchProvider;
import ru.zenrenix.taxophone.provider.address.SearchSettings;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address.model.RawAddress;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;

public class DriverSession {
    private boolean loading;
    private boolean loaded;
    private boolean enabled = true;
    /**
     * Created lazily by getInstance on the first call and reused afterwards.
     */
    private static DriverSession instance;

    public static DriverSession getInstance() {
        if (instance == null)
            instance = new DriverSession();
        return instance;
    }

    public Single<ArrayList<Address>> searchAddresses(String query, RawAddress source, MarkerKind kind) {
        // fromCallable delays the lookup until subscription and turns any exception the search
        // throws into the Single's error. No scheduler is chosen here, so the work runs on the
        // subscribing thread.
        return Single.fromCallable(() -> DriverSession.searchText(query, source, kind));
    }

    public Single<ArrayList<Address>> searchNearbyAsync(LocationPoint point) {
        return Single.fromCallable(() -> DriverSession.searchNearby(point));
    }

    private static ArrayList<Address> searchText(String query, RawAddress source, MarkerKind kind) throws Exception {
        return GeocodingManager.getInstance().searchText(query, source, kind);
    }

    private static ArrayList<Address> searchNearby(LocationPoint center) throws Exception {
        return GeocodingManager.getInstance().searchNearby(center);
    }

    /**
     * Writes the loading field, which isMapSelectionActive returns.
     */
    public void setMapSelectionActive(boolean loading) {
        this.loading = loading;
    }

    public SearchProvider.SearchSource getGeocoderType() {
        return GeocodingManager.getInstance().getSource();
    }

    /**
     * Writes the loaded field, which isReady returns.
     */
    public void setMapIdle(boolean loaded) {
        this.loaded = loaded;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * True only when a proxy address is set, the geocoder source is one of the three TAXI_MASTER
     * variants, and direct geocoding is switched on. A null or empty address returns false before
     * the source is looked up.
     */
    public boolean isProxyEnabled() {
        if (TextUtils.isEmpty(getProxyAddress())) {
            return false;
        }
        SearchProvider.SearchSource source = getGeocoderType();
        return
                (source.equals(SearchProvider.SearchSource.TAXI_MASTER)
                        || source.equals(SearchProvider.SearchSource.TAXI_MASTER_AND_YANDEX)
                        || source.equals(SearchProvider.SearchSource.TAXI_MASTER_THEN_YANDEX)
                ) && SearchSettings.isGeocodingDirectToTm();
    }

    public String getProxyAddress() {
        return SearchSettings.getTmAddress();
    }

    public boolean isSendPreferredLanguage() {
        return SearchSettings.isSendPreferredLanguage();
    }

    public boolean isCommissionAllowed() {
        OrderManager manager = OrderManager.getInstance();
        // When commission is off every case is allowed; otherwise it is allowed only while the
        // selection's first stop is missing or empty.
        if (!manager.isCommissionEnabled()) return true;
        AddressBeforeCreating address = OrderManager.getInstance().getSelection().getFirstStop();
        return address == null || address.isEmpty();
    }

    public boolean isMapSelectionActive() {
        return loading;
    }

    public boolean isReady() {
        return loaded;
    }

    public double getYandexLatOffset() {
        return SearchSettings.getYandexLatOffset();
    }

    public double getYandexLonOffset() {
        return SearchSettings.getYandexLonOffset();
    }

    public String getYandexOffset() {
        // Longitude comes first, then latitude: a longitude offset of 0.5 and a latitude offset of
        // 0.25 give "0.5,0.25".
        return getYandexLonOffset() + "," + getYandexLatOffset();
    }

    public String getMapCoordinates() {
        return SearchSettings.getMapLongitude() + "," + SearchSettings.getMapLatitude();
    }

    public String getGeocoderApiKey() {
        return SearchSettings.getYandexApiKey();
    }

    public boolean isLicenseValid() {
        // Any non-empty API key counts as valid; its content is not checked.
        return !TextUtils.isEmpty(getGeocoderApiKey());
    }

    public boolean isMapSelectionEnabled() {
        return enabled;
    }
}
