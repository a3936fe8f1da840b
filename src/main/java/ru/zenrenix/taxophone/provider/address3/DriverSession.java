package ru.zenrenix.taxophone.provider.address3;

import android.text.TextUtils;

import io.reactivex.q;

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
    private static DriverSession instance;

    public static DriverSession getInstance() {
        if (instance == null)
            instance = new DriverSession();
        return instance;
    }

    public q<ArrayList<Address>> searchTextAsync(String query, RawAddress source, MarkerKind kind) {
        return q.b(() -> DriverSession.searchText(query, source, kind));
    }

    public q<ArrayList<Address>> searchNearbyAsync(LocationPoint point) {
        return q.b(() -> DriverSession.searchNearby(point));
    }

    private static ArrayList<Address> searchText(String query, RawAddress source, MarkerKind kind) throws Exception {
        return GeocodingManager.getInstance().searchText(query, source, kind);
    }

    private static ArrayList<Address> searchNearby(LocationPoint center) throws Exception {
        return GeocodingManager.getInstance().searchNearby(center);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public SearchProvider.SearchSource getSource() {
        return GeocodingManager.getInstance().getSource();
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isZenreNixGeocodingEnabled() {
        if (TextUtils.isEmpty(getTmAddress())) {
            return false;
        }
        SearchProvider.SearchSource source = getSource();
        return
                (source.equals(SearchProvider.SearchSource.TAXI_MASTER)
                        || source.equals(SearchProvider.SearchSource.TAXI_MASTER_AND_YANDEX)
                        || source.equals(SearchProvider.SearchSource.TAXI_MASTER_THEN_YANDEX)
                ) && SearchSettings.isGeocodingDirectToTm();
    }

    public String getTmAddress() {
        return SearchSettings.getTmAddress();
    }

    public boolean isSendPreferredLanguage() {
        return SearchSettings.isSendPreferredLanguage();
    }

    public boolean isCommissionAllowed() {
        OrderManager manager = OrderManager.getInstance();
        if (!manager.isCommissionEnabled()) return true;
        AddressBeforeCreating address = OrderManager.getInstance().getSelection().getAddress();
        return address == null || address.isEmpty();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public double getYandexLatOffset() {
        return SearchSettings.getYandexLatOffset();
    }

    public double getYandexLonOffset() {
        return SearchSettings.getYandexLonOffset();
    }

    public String getYandexOffset() {
        return getYandexLonOffset() + "," + getYandexLatOffset();
    }

    public String getMapCoordinates() {
        return SearchSettings.getMapLongitude() + "," + SearchSettings.getMapLatitude();
    }

    public String getYandexApiKey() {
        return SearchSettings.getYandexApiKey();
    }

    public boolean isEnabled() {
        return enabled;
    }
}
