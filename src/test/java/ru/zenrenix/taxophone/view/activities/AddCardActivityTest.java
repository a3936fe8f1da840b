package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.view.Screens;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddCardActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInSession.logIn("+7 900 222-33-44");
    }

    @After
    public void tearDown() {
        server.setPaymentsApproved(false);
    }

    @Test
    public void cardTypedIntoTheFormIsBoundWithTheBankCode() throws Exception {
        server.setPaymentsApproved(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().onAddCardRequested();
        Intent next = Screens.awaitNextStarted();
        main.pause().stop().destroy();
        AddCardActivity screen = Screens.open(next);
        Screens.settle(200);

        fillAndSubmit(screen, "4111111111111111");
        Screens.settle(1500);
        DialogFragment codeDialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("CARD_AUTH_DIALOG_TAG");
        Dialog dialog = codeDialog.getDialog();
        ((EditText) dialog.findViewById(R.id.card_auth_code)).setText(server.lastCardConfirmCode());
        dialog.findViewById(R.id.card_auth_ok).performClick();
        Screens.settle(1500);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        List<SavedCard> cards = SessionManager.getInstance().loadOrders().blockingGet();
        assertEquals(1, cards.size());
        assertTrue(cards.get(0).isVisa());
    }

    @Test
    public void incompleteOrRefusedCardStaysOnTheFormWithAWarning() throws Exception {
        server.setPaymentsApproved(true);
        AddCardActivity screen = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AddCardActivity.class));
        Screens.settle(200);

        fillAndSubmit(screen, "");
        assertEquals(screen.getString(R.string.activity_add_card_need_to_fill_warning), ShadowToast.getTextOfLatestToast());

        fillAndSubmit(screen, "4111111111111112");
        Screens.settle(1500);
        assertEquals(screen.getString(R.string.activity_add_card_error), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.add_card_number_edit).isEnabled());
        assertTrue(SessionManager.getInstance().loadOrders().blockingGet().isEmpty());
    }

    private static void fillAndSubmit(AddCardActivity screen, String number) throws Exception {
        ((EditText) screen.findViewById(R.id.add_card_number_edit)).setText(number);
        ((EditText) screen.findViewById(R.id.add_card_owner_edit)).setText("IVAN PETROV");
        ((EditText) screen.findViewById(R.id.add_card_expiration_edit)).setText("1230");
        ((EditText) screen.findViewById(R.id.add_card_cvv_edit)).setText("123");
        Screens.print(screen);
        Drawer.clickFooter(screen.findViewById(R.id.add_card_button));
        Screens.settle(200);
    }
}
