package ru.zenrenix.taxophone.provider.order_provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.cancelreasons.CancelReasonRepository;
import ru.zenrenix.taxophone.provider.cancelreasons.model.CancelReason;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crew2.CrewRepository;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.OrderRequirements;
import ru.zenrenix.taxophone.provider.order_provider.models.order.create.OrderCreateResponse;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderStatusFetcher;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OrderManagerTest {

    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        server = StandInServer.start();
        server.reset();
        server.setOrderStepMillis(300);
        startSession(server, "+7 (900) 765-43-21");
    }

    static void startSession(StandInServer server, String phone) throws Exception {
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        services.selectProgramByKey("city-taxi");
        AuthManager auth = AuthManager.getInstance();
        assertTrue(auth.sendAuthCode("Ivan", phone).timeout(20, TimeUnit.SECONDS).blockingGet());
        assertTrue(auth.register(phone, "Ivan", server.lastAuthCode(phone), "", false)
                .timeout(20, TimeUnit.SECONDS).blockingGet());
        Completable.fromAction(() -> AppDataProvider.getInstance().switchCompany(services.getSelectedProgram()))
                .subscribeOn(Schedulers.io())
                .blockingAwait();
        assertTrue(AppDataProvider.getInstance().getCustomizationReady()
                .filter(ready -> ready).timeout(20, TimeUnit.SECONDS).blockingFirst());
    }

    static long createOrder(OrderManager manager) {
        DraftOrder draft = manager.getSelection();
        draft.updateFirstStop(address("Tverskaya street, 1", 55.7575, 37.6130));
        draft.setLastStop(address("Arbat street, 10", 55.7520, 37.5930));
        OrderCreateResponse response = manager.sendOrder().blockingGet();
        assertTrue(response.isSuccess());
        return response.getOrderId();
    }

    static AddressBeforeCreating address(String text, double lat, double lon) {
        AddressBeforeCreating address = new AddressBeforeCreating(new Address(text), "search");
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }

    @Test
    public void createsOrderFromDraftAndFollowsItToTheEnd() {
        OrderManager manager = OrderManager.getInstance();
        long orderId = createOrder(manager);
        assertEquals(orderId, manager.getOrder().getId());

        List<String> states = manager.loadOrderFromServer()
                .map(Order::getStateKey)
                .distinctUntilChanged()
                .takeUntil((String state) -> "finished".equals(state))
                .timeout(60, TimeUnit.SECONDS)
                .toList()
                .blockingGet();

        assertEquals("finished", states.get(states.size() - 1));
        assertTrue(manager.getOrder().isFinished());
        assertEquals("Tverskaya street, 1", manager.getOrder().getFirstStop().getLabel());
    }

    @Test
    public void speedsUpOrderThenCancelsItWithReason() {
        server.setOrderStepMillis(30000);
        OrderManager manager = OrderManager.getInstance();
        SelectionManager.getInstance().selectById(1);
        long orderId = createOrder(manager);

        OrderRequirements speedUp = manager.getPricingState();
        speedUp.loadCurrentOrderId();
        speedUp.setRequirements(CrewRepository.getInstance().getActiveCrew(SelectionManager.getInstance().getSelected()));
        speedUp.getRequirements().get(0).setFlag(true);
        manager.requestUpdateOrder().blockingAwait(20, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(3),
                OrderStatusFetcher.fetchOrderDetails(String.valueOf(orderId)).blockingGet().getOptionIds());

        CancelReasonRepository.getInstance().fetchReasons().blockingAwait(20, TimeUnit.SECONDS);
        CancelReason reason = CancelReasonRepository.getInstance().getReasons().get(0);

        manager.getOrder().setCancelReason(reason);
        manager.requestCancelOrder().blockingAwait(20, TimeUnit.SECONDS);

        assertEquals("aborted", manager.fetchOrderState(String.valueOf(orderId)).blockingGet().getState());
    }
}
