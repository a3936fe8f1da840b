package ru.zenrenix.taxophone.provider.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.account.model.Company;
import ru.zenrenix.taxophone.provider.config.ConfigManager;
import ru.zenrenix.taxophone.provider.format.OrderRepository;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppDataProviderTest {

    @Before
    public void startServer() {
        StandInServer.start().reset();
    }

    @Test
    public void switchCompanyLoadsTheCompanyOnceAndThenKeepsItsCache() {
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        services.selectProgramByKey("city-taxi");
        Company company = services.getSelectedProgram();

        Completable.fromAction(() -> AppDataProvider.getInstance().switchCompany(company))
                .subscribeOn(Schedulers.io())
                .blockingAwait();

        assertTrue(AppDataProvider.getInstance().getCustomizationReady()
                .timeout(20, TimeUnit.SECONDS).blockingFirst());
        ServerData taxiInfo = OrderRepository.getInstance().getOrder(company);
        assertEquals("City Taxi", taxiInfo.getData().getName());
        assertEquals(company.getTaxiInfoTimestamp(), taxiInfo.getTimestamp());
        assertEquals(company.getOptionsTimestamp(), ConfigManager.getInstance().getCurrent().getTimestamp());

        Completable.fromAction(() -> AppDataProvider.getInstance().switchCompany(company))
                .subscribeOn(Schedulers.io())
                .blockingAwait();

        assertEquals(StatusHolder.ValidationStatus.CACHE_CHECKED, OrderRepository.getInstance().getOrder(company).getStatus());
        assertEquals(StatusHolder.ValidationStatus.CACHE_CHECKED, ConfigManager.getInstance().getCurrent().getStatus());
    }
}
