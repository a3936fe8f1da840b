package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.Screens;

@RunWith(RobolectricTestRunner.class)
public class SpecialTransportBundleStatusActivityTest {

    @Test
    public void runningBundleOpensOnStartIsCancelledOnConfirmationAndListedInHistory() throws Exception {
        SpecialTransportSession.start("+7 (900) 555-07-09");
        long bundleId = SpecialTransportSession.bookTowTruck();

        SpecialTransportBundleStatusActivity status = SpecialTransportSession.openRunningBundle();
        Screens.settle(2000);
        String shown = Screens.print(status);
        assertTrue(shown, shown.contains("Work No. " + bundleId) && shown.contains("Towing") && shown.contains("New"));

        status.findViewById(R.id.special_transport_bundle_button).performClick();
        Screens.settle(200);
        DialogFragment warning = (DialogFragment) status.getSupportFragmentManager()
                .findFragmentByTag("CANCEL_BUNDLE_CONFIRMATION_DIALOG_TAG");
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent back = SpecialTransportSession.nextStartedAfterStatus();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(status.isFinishing());

        MainActivity main = Screens.open(back);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_item_bundles_history, 0);
        Intent history = Screens.awaitNextStarted();
        assertEquals(BundlesHistoryActivity.class.getName(), history.getComponent().getClassName());
        BundlesHistoryActivity bundles = Screens.open(history);
        Screens.settle(2000);
        shown = Screens.print(bundles);
        assertTrue(shown, shown.contains("Work No. " + bundleId) && shown.contains("Towing"));
    }
}
