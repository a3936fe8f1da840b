package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.driver.model.WorkType;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.view.Screens;
import standin.StandInServer;

/** A client of city-taxi in Moscow (phone clock there too; a city picked, so special transport is offered), departing from Tverskaya 1. */
final class SpecialTransportSession {

    private SpecialTransportSession() {
    }

    static void start(String phone) throws Exception {
        start(phone, "Europe/Moscow");
    }

    /** The same with the phone's clock in another zone. */
    static void start(String phone, String zone) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        StandInServer server = StandInServer.start();
        server.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        services.selectCity(services.getServiceCities("city-taxi").get(0));
        StandInSession.start(server, phone);
        OrderManager.getInstance().setDepartureAddress(StandInSession.address("Tverskaya street, 1", 55.7575, 37.6130));
    }

    /** Books a tow truck in three hours the way the menu does, and loads the client's bundles as the app does after it. */
    static long bookTowTruck() {
        OrderDataManager manager = OrderDataManager.getInstance();
        WorkType towing = manager.loadOrders().blockingGet().get(0);
        towing.setDuration(towing.getDefaultDuration());
        manager.setSelectedWorkType(towing);
        OrderManager.getInstance().getSelection().setCreatedDate(new Date(System.currentTimeMillis() + 3 * 3600 * 1000L));
        manager.loadBundles().blockingGet();
        long bundleId = manager.loadRoute().blockingGet().getOrderBundleId();
        manager.loadListeners().blockingGet();
        return bundleId;
    }

    /** Opens the main screen, which finds the running bundle and hands over to its status screen, and opens that. */
    static SpecialTransportBundleStatusActivity openRunningBundle() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        Screens.print(main.get());
        Intent next = Screens.awaitNextStarted();
        assertEquals(SpecialTransportBundleStatusActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        main.pause().stop().destroy();
        return Screens.open(next);
    }

    /**
     * The next screen started other than the bundle's status screen: the finishing main screen may hand over to it
     * twice (its start-up check fires again), which a single-top status screen would take as a new intent.
     */
    static Intent nextStartedAfterStatus() throws InterruptedException {
        Intent next = Screens.awaitNextStarted();
        while (next != null && next.getComponent().getClassName().equals(SpecialTransportBundleStatusActivity.class.getName())) {
            next = Screens.awaitNextStarted();
        }
        return next;
    }

    /** The first visible view showing the text, or the view itself when clickable; null if none. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible texts under a view, each in quotes. */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** Clicks a view the way a tap does: the nearest view (itself or a parent) that listens for clicks. */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
