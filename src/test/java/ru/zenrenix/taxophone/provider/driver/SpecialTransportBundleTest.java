package ru.zenrenix.taxophone.provider.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.driver.model.NearestAvailability;
import ru.zenrenix.taxophone.provider.driver.model.Order;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundleIdResponse;
import ru.zenrenix.taxophone.provider.driver.model.VehicleAvailability;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SpecialTransportBundleTest {

    private final OrderDataManager manager = OrderDataManager.getInstance();
    private WorkType towing;

    @Before
    public void logInAndDescribeTheWork() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        StandInSession.start(server, "+7 (900) 555-01-02");

        towing = manager.loadOrders().blockingGet().get(0);
        towing.setDuration(towing.getDefaultDuration());
        manager.setSelectedWorkType(towing);

        DraftOrder draft = OrderManager.getInstance().getSelection();
        draft.updateFirstStop(StandInSession.address("Tverskaya street, 1", 55.7575, 37.6130));
        draft.setCreatedDate(new Date(System.currentTimeMillis() + 3 * 3600 * 1000L));
    }

    @Test
    public void findsVehicleCreatesBundleAndSeesItAmongTheClientsBundles() {
        NearestAvailability availability = manager.loadBundles().blockingGet();
        assertTrue(availability.isSuccess());
        VehicleAvailability towTruck = availability.getVehicles().get(0);
        assertEquals(3, towTruck.crewGroup.getCrewTypeId().intValue());
        assertTrue(towTruck.available);

        OrderBundleIdResponse created = manager.loadRoute().blockingGet();
        assertTrue(created.isSuccess());
        long bundleId = manager.getBundleId();
        assertEquals(created.getOrderBundleId(), bundleId);

        Map<OrderBundle, List<Order>> bundles = manager.loadListeners().blockingGet();
        boolean listed = false;
        for (OrderBundle bundle : bundles.keySet()) {
            listed |= bundle.getId() == bundleId;
        }
        assertTrue(listed);
    }

    @Test
    public void vehicleHeldByAnotherBundleIsNotAvailableUntilThatBundleEnds() {
        NearestAvailability first = manager.loadBundles().blockingGet();
        manager.loadRoute().blockingGet();

        manager.setSelectedWorkType(towing);
        NearestAvailability again = manager.loadBundles().blockingGet();

        assertFalse(again.isSuccess());
        assertFalse(again.getVehicles().get(0).available);
        // the times come to the second; parsing leaves the current milliseconds in the Calendar
        assertEquals(towing.getDuration() * 3600L,
                again.getNearestTime().getTimeInMillis() / 1000 - first.getNearestTime().getTimeInMillis() / 1000);
    }

    @Test
    public void cancelledBundleHasNoOrdersLeftAndASecondCancelIsRefused() {
        manager.loadBundles().blockingGet();
        manager.loadRoute().blockingGet();
        manager.loadListeners().blockingGet();

        assertTrue(manager.cancelBundle().blockingGet());
        assertTrue(manager.getBundleOrders(manager.getBundleId()).blockingGet().isEmpty());
        assertFalse(manager.cancelBundle().blockingGet());
    }
}
