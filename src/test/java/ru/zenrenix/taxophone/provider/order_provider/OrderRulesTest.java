package ru.zenrenix.taxophone.provider.order_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.taxophone.provider.order_provider.OrderManagerTest.address;
import static ru.zenrenix.taxophone.provider.order_provider.OrderManagerTest.createOrder;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.crew2.model.Tariff;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.timezone.TimeZoneManager;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    @Before
    public void logIn() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        server.setOrderStepMillis(30000);
        OrderManagerTest.startSession(server, "+7 (900) 555-01-02");
    }

    private double economyCost(OrderManager manager) {
        return manager.requestPreliminaryInfo().blockingGet().getSelectedCost().getCost();
    }

    @Test
    public void preliminaryCostRequestCarriesRouteAndRequirements() {
        OrderManager manager = OrderManager.getInstance();
        SelectionManager.getInstance().selectById(1);
        DraftOrder draft = manager.getSelection();
        draft.updateFirstStop(address("Tverskaya street, 1", 55.7575, 37.6130));
        draft.setLastStop(address("Arbat street, 10", 55.7520, 37.5930));
        double shortTrip = economyCost(manager);

        draft.setLastStop(address("Profsoyuznaya street, 100", 55.6450, 37.5200));
        double longTrip = economyCost(manager);
        assertTrue(longTrip > shortTrip);

        Tariff childSeat = CrewRepository.getInstance().getInactiveCrew(SelectionManager.getInstance().getSelected()).get(0);
        CrewRepository.getInstance().setCrewActive(childSeat, true);
        assertEquals(longTrip + 100, economyCost(manager), 0.01);
    }

    @Test
    public void preOrderTimeInThePastIsRefused() {
        DraftOrder draft = OrderManager.getInstance().getSelection();
        draft.updateFirstStop(address("Tverskaya street, 1", 55.7575, 37.6130));
        TimeZoneManager zones = TimeZoneManager.getInstance();
        zones.loadOrderTimeZone().blockingGet();
        draft.setNew(false);
        Calendar time = zones.roundToFiveMinutes(zones.getServerCalendar());

        time.add(Calendar.HOUR_OF_DAY, -2);
        draft.setCreatedDate(time.getTime());
        assertTrue(zones.isServerTimeExpired());

        time.add(Calendar.HOUR_OF_DAY, 4);
        draft.setCreatedDate(time.getTime());
        assertFalse(zones.isServerTimeExpired());

        time.add(Calendar.HOUR_OF_DAY, -4);
        draft.setCreatedDate(time.getTime());
        draft.setNew(true);
        assertFalse(zones.isServerTimeExpired());
    }

    @Test
    public void orderListIsCachedAndDroppedOrdersStayOut() {
        OrderManager manager = OrderManager.getInstance();
        long first = createOrder(manager);
        long second = createOrder(manager);

        manager.reloadOrders().blockingAwait();
        assertEquals(2, manager.getOrdersCount());

        manager.setOrderId(first);
        manager.reloadOrders().blockingAwait();
        assertEquals(1, manager.getOrdersCount());
        assertEquals(second, manager.getOrders().get(0).getId());
    }
}
