package ru.zenrenix.taxophone.provider.address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address.model.RawAddress;
import ru.zenrenix.taxophone.provider.address3.DriverSession;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.MainActivityTest;
import ru.zenrenix.taxophone.view.view.cancel.MarkerKind;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GeocodingManagerTest {

    @Before
    public void loadCompanyOptions() throws Exception {
        StandInServer.start();
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        services.selectProgramByKey("city-taxi");
        ConfigManager.getInstance().load().blockingAwait(20, TimeUnit.SECONDS);
    }

    static void useSource(int geocodingSource) throws Exception {
        ConfigManager.getInstance().getCurrent().getData().addProperty("geocoding_source", geocodingSource);
        Field instance = GeocodingManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static String labels(ArrayList<Address> addresses) {
        StringBuilder text = new StringBuilder();
        for (Address address : addresses) {
            text.append(address.getLabel()).append(" | ").append(address.getFullAddress()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void searchesTextOnTheCompanyServer() {
        ArrayList<Address> found = DriverSession.getInstance()
                .searchAddresses("Arbat", null, MarkerKind.DEPARTURE)
                .blockingGet();

        assertFalse(found.isEmpty());
        assertTrue(labels(found), labels(found).contains("Arbat street"));
        assertEquals(SearchProvider.SearchSource.TAXI_MASTER, found.get(0).getProviderType());
    }

    @Test
    public void findsTheHouseUnderThePinOnTheCompanyServer() {
        ArrayList<Address> found = DriverSession.getInstance()
                .searchNearbyAsync(new LocationPoint(55.7589, 37.6117))
                .blockingGet();

        assertFalse(found.isEmpty());
        assertEquals("Tverskaya street, 7", found.get(0).getLabel());
    }

    @Test
    public void optionGeocodingSourceSelectsTheLocalData() throws Exception {
        useSource(1);
        try {
            assertEquals(SearchProvider.SearchSource.LOCAL, DriverSession.getInstance().getGeocoderType());

            ArrayList<Address> streets = GeocodingManager.getInstance().searchText("Arbat", null, MarkerKind.DEPARTURE);
            assertEquals(labels(streets), 1, streets.size());
            assertEquals(SearchProvider.SearchSource.LOCAL, streets.get(0).getProviderType());
            assertEquals(Address.AddressType.STREET, streets.get(0).getType());

            ArrayList<Address> houses = GeocodingManager.getInstance().searchNearby(new LocationPoint(55.7512, 37.5968));
            assertFalse(houses.isEmpty());
            assertEquals("Arbat street, 10", houses.get(0).getLabel());
            assertEquals(SearchProvider.SearchSource.LOCAL, houses.get(0).getProviderType());
        } finally {
            useSource(2);
        }
    }

    @Test
    public void yandexKeepsTheStreetsOfTheCityOfAStreetAndHouseTyped() throws Exception {
        useSource(0);
        try {
            RawAddress typed = new RawAddress();
            typed.setCity("Moscow");
            typed.setStreet("Arbat street");
            typed.setHouse("10");

            ArrayList<Address> found = GeocodingManager.getInstance().searchText("Arbat street, 10", typed, MarkerKind.DEPARTURE);
            assertTrue(labels(found), labels(found).contains("Arbat street"));
        } finally {
            useSource(2);
        }
    }

    @Test
    public void pinFarFromEveryAddressLeavesTheDepartureEmptyOnTmGeoservice() throws Exception {
        StandInSession.logIn("+7 900 321-54-76");
        useSource(9);
        try {
            // 12.5 km from the nearest stand-in address (Komsomolskaya square, 2)
            MainActivity main = MainActivityTest.openAt(55.75, 37.85);
            assertEquals(SearchProvider.SearchSource.TM_GEO_SERVICE, GeocodingManager.getInstance().getSource());
            assertNull(Screens.print(main), OrderManager.getInstance().getDepartureAddress());
        } finally {
            useSource(2);
        }
    }

    @Test
    public void unknownGeocodingSourceFindsNothing() throws Exception {
        useSource(42);
        try {
            assertEquals(SearchProvider.SearchSource.UNKNOWN, GeocodingManager.getInstance().getSource());
            assertTrue(GeocodingManager.getInstance().searchText("Arbat", null, MarkerKind.DEPARTURE).isEmpty());
            assertTrue(GeocodingManager.getInstance().searchNearby(new LocationPoint(55.7512, 37.5968)).isEmpty());
        } finally {
            useSource(2);
        }
    }
}
