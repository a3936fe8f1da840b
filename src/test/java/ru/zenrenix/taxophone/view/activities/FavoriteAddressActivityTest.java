package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.address2.AddressRepository;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;
import ru.zenrenix.taxophone.view.Screens;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressActivityTest {

    private static List<OrderCacheItem> favouritesInDatabase() {
        return Single.defer(() -> AddressRepository.getInstance().loadFavoriteAddresses())
                .subscribeOn(Schedulers.io()).blockingGet();
    }

    @Test
    public void addsAndDeletesAFavouriteAddress() throws Exception {
        StandInSession.logIn("+7 999 333-44-55");
        FavoriteAddressActivity favorites = Drawer.open(Drawer.openMain(), R.id.nav_item_favorite_addresses);

        Drawer.clickFooter(favorites.findViewById(R.id.add_new_favor_addr));
        ((EditText) favorites.findViewById(R.id.favorite_name)).setText("Airport");
        ((EditText) favorites.findViewById(R.id.address_title_edit_text)).setText("Sheremetyevo");
        Screens.settle(2000);
        Drawer.firstRow(favorites.findViewById(R.id.suggested_addresses_recycler_view)).performClick();
        ((EditText) favorites.findViewById(R.id.entrance_edit_text)).setText("2");
        Screens.settle(300);
        Drawer.clickFooter(favorites.findViewById(R.id.add_new_favor_addr));
        Screens.settle(2000);

        assertEquals("Airport", favouritesInDatabase().get(0).getSortKey());
        TextView row = Drawer.firstRow(favorites.findViewById(R.id.favor_addr_recycler)).findViewById(R.id.favorite_name);
        assertEquals("Airport", row.getText().toString());

        Drawer.firstRow(favorites.findViewById(R.id.favor_addr_recycler)).findViewById(R.id.delete_icon).performClick();
        Screens.settle(2000);
        assertTrue(favouritesInDatabase().isEmpty());
        assertTrue(Screens.print(favorites).contains(favorites.getString(R.string.favorite_addr_activity_empty_list_msg)));
    }

    @Test
    public void refusesTheTwentyFirstFavourite() throws Exception {
        StandInSession.logIn("+7 999 333-44-56");
        for (int i = 1; i <= 20; i++) {
            OrderCacheItem item = new OrderCacheItem(StandInSession.address("Arbat street, " + i, 55.75 + i / 1000.0, 37.59));
            item.setSortKey("Place " + i);
            AddressRepository.getInstance().addFavorite(item).blockingAwait();
        }
        FavoriteAddressActivity favorites = Drawer.open(Drawer.openMain(), R.id.nav_item_favorite_addresses);

        Drawer.clickFooter(favorites.findViewById(R.id.add_new_favor_addr));

        TextView error = favorites.findViewById(R.id.favorite_error);
        assertEquals(favorites.getString(R.string.favorite_addr_activity_limit_reached_error_msg), error.getText().toString());
        assertFalse(favorites.findViewById(R.id.add_new_favor_addr).isEnabled());
        assertEquals(20, favouritesInDatabase().size());
    }
}
