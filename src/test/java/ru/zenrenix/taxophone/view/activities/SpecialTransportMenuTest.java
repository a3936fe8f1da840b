package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.Screens;

@RunWith(RobolectricTestRunner.class)
public class SpecialTransportMenuTest {

    private static String next(MainActivity main) throws InterruptedException {
        View footer = main.findViewById(R.id.footer_button);
        SpecialTransportSession.tap(footer.findViewById(R.id.footer_button_text_0));
        Screens.settle(1500);
        return Screens.print(main);
    }

    @Test
    public void bundleOrderedFromTheMenuIsShownOnTheStatusScreen() throws Exception {
        SpecialTransportSession.start("+7 (900) 555-07-08");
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
        String vehicles = next(main);
        assertTrue(vehicles, vehicles.contains("Tow truck"));
        next(main);

        Intent started = Screens.awaitNextStarted();
        assertEquals(SpecialTransportBundleStatusActivity.class.getName(), started.getComponent().getClassName());
        SpecialTransportBundleStatusActivity status = Screens.open(started);
        Screens.settle(2000);
        String shown = Screens.print(status);
        assertTrue(shown, shown.contains("Towing") && shown.contains("Tverskaya street, 1") && shown.contains("Cancel order"));
    }
}
