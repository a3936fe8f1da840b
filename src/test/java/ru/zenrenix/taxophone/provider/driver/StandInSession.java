package ru.zenrenix.taxophone.provider.driver;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.address.model.Address;
import ru.zenrenix.taxophone.provider.auth2.AuthManager;
import ru.zenrenix.taxophone.provider.bootstrap.AppDataProvider;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import standin.StandInServer;

/** Logs a client of city-taxi in against the stand-in server the way start-up does. */
public final class StandInSession {

    private StandInSession() {
    }

    public static void start(StandInServer server, String phone) throws Exception {
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        services.selectProgramByKey("city-taxi");
        AuthManager auth = AuthManager.getInstance();
        auth.sendAuthCode("Ivan", phone).test().awaitDone(20, TimeUnit.SECONDS).assertValue(true);
        auth.register(phone, "Ivan", server.lastAuthCode(phone), "", false)
                .test().awaitDone(20, TimeUnit.SECONDS).assertValue(true);
        Completable.fromAction(() -> AppDataProvider.getInstance().switchCompany(services.getSelectedProgram()))
                .subscribeOn(Schedulers.io())
                .blockingAwait();
        assertTrue(AppDataProvider.getInstance().getCustomizationReady()
                .filter(ready -> ready).timeout(20, TimeUnit.SECONDS).blockingFirst());
    }

    public static AddressBeforeCreating address(String text, double lat, double lon) {
        AddressBeforeCreating address = new AddressBeforeCreating(new Address(text), "search");
        address.setLatitude(lat);
        address.setLongitude(lon);
        return address;
    }
}
