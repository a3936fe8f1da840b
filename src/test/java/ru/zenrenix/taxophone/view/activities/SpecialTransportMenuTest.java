package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.OrderDataManager;
import ru.zenrenix.taxophone.provider.driver.model.OrderBundle;
import ru.zenrenix.taxophone.view.Screens;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class SpecialTransportMenuTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "phone clock in {0}")
    public static List<Object[]> zones() {
        return Arrays.asList(new Object[]{"UTC"}, new Object[]{"Europe/Moscow"});
    }

    private final String zone;

    public SpecialTransportMenuTest(String zone) {
        this.zone = zone;
    }

    private static String next(MainActivity main) throws InterruptedException {
        View footer = main.findViewById(R.id.footer_button);
        SpecialTransportSession.tap(footer.findViewById(R.id.footer_button_text_0));
        Screens.settle(1500);
        return Screens.print(main);
    }

    @Test
    public void bundleStartsAtTheTimePickedInTheMenu() throws Exception {
        SpecialTransportSession.start("+7 (900) 555-07-08", zone);
        MainActivity main = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Screens.settle(2000);

        SpecialTransportSession.tap(SpecialTransportSession.find(main.getWindow().getDecorView(), "Special transport"));
        Screens.settle(1000);
        next(main);
        SpecialTransportSession.tap(main.findViewById(R.id.work_type_hint_clickable));
        Screens.settle(1500);
        SpecialTransportSession.tap(SpecialTransportSession.find(main.getWindow().getDecorView(), "Towing"));
        String request = next(main);
        assertTrue(request, request.contains("Towing"));
        assertEquals(main.getString(R.string.special_transport_request_hours_abbr, "1"),
                ((TextView) main.findViewById(R.id.duration)).getText().toString());

        TextView time = main.findViewById(R.id.date_time);
        SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy/HH:mm", Locale.US);
        Date offered = shown.parse(time.getText().toString());
        SpecialTransportSession.tap(main.findViewById(R.id.date_time_clickable_area));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup picker = main.findViewById(R.id.works_datetime);
        NumberPicker hours = (NumberPicker) picker.getChildAt(1);
        assertTrue(hours.isShown() && hours.getHeight() > 0);
        if (hours.getValue() < 22) {
            MainActivityTest.spin(hours, 2);
        } else {
            MainActivityTest.spin((NumberPicker) picker.getChildAt(0), 1);
            MainActivityTest.spin(hours, -22);
        }
        Screens.settle(500);
        Date picked = shown.parse(time.getText().toString());
        assertEquals(2 * 3600_000L, picked.getTime() - offered.getTime());
        String at = new SimpleDateFormat("dd.MM.yyyy 'at' HH:mm", Locale.US).format(picked);

        String vehicles = next(main);
        assertTrue(vehicles, vehicles.contains("Tow truck") && vehicles.contains(at));
        next(main);

        Intent started = Screens.awaitNextStarted();
        assertEquals(SpecialTransportBundleStatusActivity.class.getName(), started.getComponent().getClassName());
        SpecialTransportBundleStatusActivity status = Screens.open(started);
        Screens.settle(2000);
        String statusShown = Screens.print(status);
        assertTrue(statusShown, statusShown.contains("Towing") && statusShown.contains("Tverskaya street, 1")
                && statusShown.contains(at) && statusShown.contains("Cancel order"));
        OrderBundle booked = OrderDataManager.getInstance().getItemsByListener().keySet().iterator().next();
        String start = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:", Locale.US).format(picked);
        assertTrue(booked.getStartTime(), booked.getStartTime().startsWith(start) && booked.getStartTime().endsWith("+03:00"));
        long ahead = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(booked.getStartTime()).getTime()
                - System.currentTimeMillis();
        assertTrue(booked.getStartTime(), ahead > 2 * 3600_000L && ahead <= 3 * 3600_000L);
    }
}
