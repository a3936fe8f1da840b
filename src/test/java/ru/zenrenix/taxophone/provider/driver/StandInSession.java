package ru.zenrenix.taxophone.provider.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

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

    /** A fresh stand-in, the permissions start-up asks for granted, and a client logged in with this phone. */
    public static StandInServer logIn(String phone) throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(server, phone);
        return server;
    }

    public static void start(StandInServer server, String phone) throws Exception {
        start(server, phone, "city-taxi");
    }

    public static void start(StandInServer server, String phone, String program) throws Exception {
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        services.selectProgramByKey(program);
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
