package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.payment.model.CardPaymentRequest;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsTest {

    private StandInServer server;

    @After
    public void tearDown() {
        server.setPaymentsApproved(false);
    }

    @Test
    public void paymentTabChoosesCashOrCardAndDeletesTheCard() throws Exception {
        server = StandInSession.logIn("+7 900 555-66-77");
        server.setPaymentsApproved(true);
        SessionManager session = SessionManager.getInstance();
        CardPaymentRequest request = new CardPaymentRequest("4111-1111-1111-1111", "IVAN PETROV", "12/30", "123");
        session.fetchOrderDetailsAsync(request).blockingGet();
        session.loadOrderWithRequest(request, server.lastCardConfirmCode()).blockingGet();

        MainActivity main = MainActivityTest.openAtTverskaya();

        // city-taxi runs the fast menu (app_mode 0): the payment tab sits in the row above the footer
        View tab = main.findViewById(R.id.select_payment_options_tab_view);
        assertTrue(tab.isShown());
        tab.performClick();
        Screens.settle(2000);
        PaymentOptionsListView list = MainActivityTest.find(main.getWindow().getDecorView(), PaymentOptionsListView.class, null);
        assertNotNull(MainActivityTest.find(list, TextView.class, main.getString(R.string.select_payment_options_add_card)));

        String cardNumber = session.getOrders().get(0).getCardNumber();
        clickItem(MainActivityTest.find(list, TextView.class, cardNumber));
        assertTrue(session.getState().isCardPayment());
        clickItem(MainActivityTest.find(list, TextView.class, main.getString(R.string.select_payment_options_cash)));
        assertTrue(session.getState().isCashPayment());

        // the row shown now: the list rebuilds its card rows whenever the cards reload
        TextView card = MainActivityTest.find(list, TextView.class, cardNumber);
        ((View) card.getParent()).findViewById(R.id.item_payment_card_remove).performClick();
        Screens.settle(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(2000);
        assertTrue(session.getOrders().isEmpty());
        assertTrue(session.loadOrders().blockingGet().isEmpty());
    }

    private static void clickItem(TextView title) throws Exception {
        ((View) title.getParent()).findViewById(R.id.item_payment_options_view).performClick();
        Screens.settle(500);
    }
}
