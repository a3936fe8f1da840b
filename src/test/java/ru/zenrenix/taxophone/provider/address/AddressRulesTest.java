package ru.zenrenix.taxophone.provider.address;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.address.model.HeuristicAddress;
import ru.zenrenix.taxophone.provider.address.model.HouseAddress;
import ru.zenrenix.taxophone.provider.address.model.LocationPoint;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddressRulesTest {

    private static Address house(String street, String number, double lat, double lon) {
        return new HouseAddress(street, number, "Moscow", "", new LocationPoint(lat, lon),
                Address.AddressType.HOUSE, SearchProvider.SearchSource.TAXI_MASTER);
    }

    @Before
    public void loadCompanyOptions() {
        StandInServer.start();
        VirtualServicesManager.getInstance().ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        VirtualServicesManager.getInstance().selectProgramByKey("city-taxi");
        ConfigManager.getInstance().load().blockingAwait(20, TimeUnit.SECONDS);
    }

    @Test
    public void parsesCityStreetAndHouseOfTypedText() {
        HeuristicAddress parsed = AddressParser.parseAddress("Kazan, Bauman street 7",
                AddressParser.createPatterns(), "Moscow");
        assertEquals("Kazan", parsed.getCity());
        assertEquals("Bauman street", parsed.getStreet());
        assertEquals("7", parsed.getHouse());

        HeuristicAddress withoutCity = AddressParser.parseAddress("Arbat 35", AddressParser.createPatterns(), "Moscow");
        assertEquals("Moscow", withoutCity.getCity());
        assertEquals("Arbat", withoutCity.getStreet());
        assertEquals("35", withoutCity.getHouse());
    }

    @Test
    public void sortsNearbyAddressesByDistanceAndLimitsTheList() {
        Address far = house("Arbat street", "35", 55.7480, 37.5865);
        Address near = house("Tverskaya street", "7", 55.7589, 37.6117);
        Address middle = house("Tverskaya street", "13", 55.7614, 37.6092);
        ArrayList<Address> sorted = AddressSorter.filterByLocation(new LocationPoint(55.7590, 37.6115),
                new ArrayList<>(Arrays.asList(far, near, middle)));
        assertEquals(Arrays.asList(near, middle, far), sorted);

        ConfigManager.getInstance().getCurrent().getData().addProperty("max_searched_items_count", 2);
        assertEquals(Arrays.asList(near, middle), AddressSorter.limitResults(sorted));
    }

    @Test
    public void keepsAtMostTwentyFavouritesWithDistinctNames() {
        AddressRepository repository = AddressRepository.getInstance();
        assertEquals(20, repository.getFavoritesLimit());
        for (int i = 1; i <= 19; i++) {
            repository.addFavorite(favourite(i)).blockingAwait(10, TimeUnit.SECONDS);
        }

        TestObserver<Void> sameName = repository.addFavorite(favourite(1)).test();
        sameName.awaitTerminalEvent(10, TimeUnit.SECONDS);
        sameName.assertErrorMessage("Item with the same name exists");

        repository.addFavorite(favourite(20)).blockingAwait(10, TimeUnit.SECONDS);
        TestObserver<Void> extra = repository.addFavorite(favourite(21)).test();
        extra.awaitTerminalEvent(10, TimeUnit.SECONDS);
        extra.assertErrorMessage("Favorites list limit reached");
        assertEquals(20, repository.getFavoriteAddresses().subscribeOn(Schedulers.io()).blockingGet().size());
    }

    private static OrderCacheItem favourite(int number) {
        OrderCacheItem item = new OrderCacheItem();
        item.setFromAddress("Tverskaya street, " + number);
        item.setToAddress("Moscow");
        item.setLatitude(55.757 + number / 1000.0);
        item.setLongitude(37.6146);
        item.setSortKey("Place " + number);
        return item;
    }
}
