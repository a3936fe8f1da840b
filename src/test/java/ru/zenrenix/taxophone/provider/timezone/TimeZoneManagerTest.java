package ru.zenrenix.taxophone.provider.timezone;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneManagerTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Before
    public void selectCompany() {
        StandInServer.start();
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        services.selectProgramByKey("city-taxi");
    }

    @Test
    public void serverTimeIsLoadedFromTheServer() {
        Date serverTime = TimeZoneManager.getInstance().loadServerTime()
                .timeout(20, TimeUnit.SECONDS).blockingGet();

        assertTrue(Math.abs(serverTime.getTime() - System.currentTimeMillis()) < DAY);
    }

    @Test
    public void preOrderTimeBeforeTheServerTimeIsExpired() {
        TimeZoneManager manager = TimeZoneManager.getInstance();
        manager.loadServerTime().timeout(20, TimeUnit.SECONDS).blockingGet();
        DraftOrder order = OrderManager.getInstance().getSelection();

        order.setNew(false);
        order.setCreatedDate(new Date(System.currentTimeMillis() - DAY));
        assertTrue(manager.isServerTimeExpired());

        order.setCreatedDate(new Date(System.currentTimeMillis() + DAY));
        assertFalse(manager.isServerTimeExpired());

        order.setNew(true);
        order.setCreatedDate(new Date(System.currentTimeMillis() - DAY));
        assertFalse(manager.isServerTimeExpired());
    }
}
