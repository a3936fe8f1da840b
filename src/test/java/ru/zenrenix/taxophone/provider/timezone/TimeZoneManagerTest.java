package ru.zenrenix.taxophone.provider.timezone;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneManagerTest {

    @Before
    public void selectCompany() {
        StandInServer.start();
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        services.selectProgramByKey("city-taxi");
    }

    @Test
    public void deviceClockIsTurnedIntoTheServerClock() {
        TimeZoneManager manager = TimeZoneManager.getInstance();
        Date serverTime = manager.loadServerTime().timeout(20, TimeUnit.SECONDS).blockingGet();

        assertEquals(serverTime.getTime(), manager.toLocalTime(new Date()).getTime(), 60000);
        assertEquals(System.currentTimeMillis(), manager.toServerTime(serverTime).getTime(), 60000);
    }
}
