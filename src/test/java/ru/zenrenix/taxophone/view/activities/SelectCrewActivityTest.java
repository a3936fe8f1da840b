package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crewinfo.model.Crew;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order.DraftOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order.details.OrderOptions;
import ru.zenrenix.taxophone.provider.order_provider.remote.OrderStatusFetcher;
import ru.zenrenix.taxophone.provider.payment.model.CardPayment;
import ru.zenrenix.taxophone.provider.payment.model.CardPaymentRequest;
import ru.zenrenix.taxophone.provider.payment.model.SavedCard;
import ru.zenrenix.taxophone.provider.payment.remote.PaymentApi;
import ru.zenrenix.taxophone.provider.price.SessionManager;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.dialogs.RateAppDialog;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SelectCrewActivityTest {

    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        server = StandInServer.start();
        server.reset();
        StandInSession.start(server, "+7 900 555-44-33");
        DraftOrder draft = OrderManager.getInstance().getSelection();
        draft.updateFirstStop(StandInSession.address("Tverskaya street, 1", 55.7575, 37.6130));
        draft.setLastStop(StandInSession.address("Arbat street, 10", 55.7520, 37.5930));
    }

    /** MainActivity's way in: the search flag set, then the screen places the order. */
    static SelectCrewActivity placeOrder() throws Exception {
        OrderManager.getInstance().setSearchActive(true);
        SelectCrewActivity.startCreatingOrder(Robolectric.buildActivity(Activity.class).setup().get());
        SelectCrewActivity screen = Screens.open(Screens.awaitNextStarted());
        Screens.settle(2000);
        for (int waited = 0; OrderManager.getInstance().getOrder() == null && waited < 8000; waited += 500) {
            Screens.settle(500); // a busy machine answers create_order later
        }
        assertNotNull(OrderManager.getInstance().getOrder());
        return screen;
    }

    private static Intent awaitStarted(Activity screen) throws Exception {
        Intent next = null;
        for (int i = 0; i < 4 && next == null; i++) {
            Screens.print(screen);
            next = Screens.awaitNextStarted();
        }
        assertNotNull(next);
        return next;
    }

    private static void click(Activity screen, int footerButtonId) {
        FooterButtonView button = screen.findViewById(footerButtonId);
        View inner = ((ViewGroup) button).getChildAt(0);
        if (inner.hasOnClickListeners()) {
            inner.performClick();
        } else {
            button.performClick();
        }
    }

    private static void clickFirstItem(Activity screen, int recyclerId) throws Exception {
        Screens.settle(300);
        RecyclerView recycler = screen.findViewById(recyclerId);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 480, 800);
        recycler.getChildAt(0).findViewById(R.id.item_requirements_view).performClick();
    }

    private String stateOf(long orderId) {
        return OrderManager.getInstance().fetchOrderState(String.valueOf(orderId)).blockingGet().getState();
    }

    @Test
    public void followsOrderToFinishScreenThenPaysCashAndRates() throws Exception {
        server.setOrderStepMillis(1500);
        SelectCrewActivity screen = placeOrder();

        Intent next = awaitStarted(screen);
        assertEquals(FinishOrderActivity.class.getName(), next.getComponent().getClassName());
        FinishOrderActivity finish = Screens.open(next);
        Screens.settle(1500);
        long orderId = OrderManager.getInstance().getOrder().getId();
        double total = OrderStatusFetcher.fetchOrderDetails(String.valueOf(orderId)).blockingGet().getOptions().getTotal();
        String shown = Screens.print(finish);
        assertTrue(shown, shown.contains("\"" + total + " RUB\"") && shown.contains("\"3 min\"") && shown.contains("\"1.4 km\""));

        click(finish, R.id.pay_button);
        Screens.settle(1500);
        OrderOptions bill = OrderStatusFetcher.fetchOrderDetails(String.valueOf(orderId)).blockingGet().getOptions();
        assertEquals(total, bill.getCashSum(), 0.001);
        assertEquals("cash", bill.getPaymentType());
        assertEquals(finish.getString(R.string.activity_finish_order_payment_success), ShadowToast.getTextOfLatestToast());
        assertEquals(ReferralCodeSharingActivity.class.getName(), Screens.awaitNextStarted().getComponent().getClassName());
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(finish);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(finish);
        Screens.settle(300);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(finish.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + finish.getPackageName())), store);
        RateAppDialog rateApp = (RateAppDialog) finish.getSupportFragmentManager().findFragmentByTag("RATE_APP_DIALOG_TAG");
        ((AlertDialog) rateApp.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market", Screens.awaitNextStarted().getData().getScheme());
        ((RatingBar) finish.findViewById(R.id.finish_order_rating)).setRating(5);
        click(finish, R.id.finish_order_button);
        Screens.settle(1500);
        Screens.print(finish);

        assertEquals(finish.getString(R.string.finish_order_send_feedback_success), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), Screens.awaitNextStarted().getComponent().getClassName());
    }

    @Test
    public void paysFinishedRideByCardOnceTheGatewayApproves() throws Exception {
        server.setPaymentsApproved(true);
        SessionManager payments = SessionManager.getInstance();
        CardPaymentRequest request = new CardPaymentRequest("4111-1111-1111-1111", "IVAN PETROV", "12/30", "123");
        payments.fetchOrderDetailsAsync(request).blockingGet();
        SavedCard card = payments.loadOrderWithRequest(request, server.lastCardConfirmCode()).blockingGet();
        server.setPaymentsApproved(false);
        server.setOrderStepMillis(1500);
        FinishOrderActivity finish = Screens.open(awaitStarted(placeOrder()));
        Screens.settle(1500);
        Order order = OrderManager.getInstance().getOrder();
        double total = OrderStatusFetcher.fetchOrderDetails(String.valueOf(order.getId())).blockingGet().getOptions().getTotal();

        TextView cardTitle = MainActivityTest.find(finish.getWindow().getDecorView(), TextView.class, card.getCardNumber());
        ((View) cardTitle.getParent()).findViewById(R.id.item_payment_options_view).performClick();
        Screens.settle(500);
        click(finish, R.id.pay_button);
        for (int i = 0; i < 40 && ShadowToast.shownToastCount() == 0; i++) {
            Screens.settle(500);
        }
        assertEquals(finish.getString(R.string.activity_finish_order_payment_error), ShadowToast.getTextOfLatestToast());
        CardPayment declined = PaymentApi.fetchTransactionByOrder(order);
        assertTrue(declined.isFailed());
        assertEquals(total, Double.parseDouble(declined.getAmount()), 0.001);

        server.setPaymentsApproved(true);
        cardTitle = MainActivityTest.find(finish.getWindow().getDecorView(), TextView.class, card.getCardNumber());
        ((View) cardTitle.getParent()).findViewById(R.id.item_payment_options_view).performClick();
        click(finish, R.id.pay_button);
        Screens.settle(3000);
        CardPayment paid = PaymentApi.fetchTransactionByOrder(order);
        assertTrue(paid.isSuccessful());
        assertEquals(total, Double.parseDouble(paid.getAmount()), 0.001);
    }

    @Test
    public void cancelsWithReasonFromStatusView() throws Exception {
        server.setOrderStepMillis(60000);
        SelectCrewActivity screen = placeOrder();
        long orderId = OrderManager.getInstance().getOrder().getId();

        screen.findViewById(R.id.auto_search_button).performClick();
        screen.findViewById(R.id.auto_search_cancel_button).performClick();
        clickFirstItem(screen, R.id.cancel_reasons_recycler);
        Screens.print(screen);
        click(screen, R.id.cancel_reasons_close_button);
        Screens.settle(1500);

        assertEquals(MainActivity.class.getName(), Screens.awaitNextStarted().getComponent().getClassName());
        assertEquals("aborted", stateOf(orderId));
    }

    @Test
    public void chosenCarIsSentThenItsCancellationIsAcknowledged() throws Exception {
        server.setOrderStepMillis(60000);
        SelectCrewActivity screen = placeOrder();
        long orderId = OrderManager.getInstance().getOrder().getId();

        View card = screen.findViewById(R.id.horizontal_swipe_stack_view);
        long now = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Crew chosen = OrderManager.getInstance().getCrewInfo();
        Screens.settle(1500);
        assertEquals("crew_assigned", stateOf(orderId));
        assertTrue(Screens.print(screen).contains(chosen.getCarNumber()));

        OrderManager.getInstance().requestCancelOrder().blockingAwait();
        Screens.settle(11000);
        View ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(ok.isShown());
        ok.performClick();
        Screens.settle(500);
        assertEquals(MainActivity.class.getName(), Screens.awaitNextStarted().getComponent().getClassName());
    }

    @Test
    public void acceleratesOrderWithChosenOption() throws Exception {
        server.setOrderStepMillis(60000);
        SelectCrewActivity screen = placeOrder();
        long orderId = OrderManager.getInstance().getOrder().getId();
        assertTrue(OrderStatusFetcher.fetchOrderDetails(String.valueOf(orderId)).blockingGet().getOptionIds().isEmpty());

        screen.findViewById(R.id.auto_search_button).performClick();
        Screens.settle(1500);
        assertTrue(screen.findViewById(R.id.acceleration_button).isShown());
        screen.findViewById(R.id.acceleration_button).performClick();
        clickFirstItem(screen, R.id.accelerations_recycler);
        Screens.settle(1500);
        Screens.print(screen);
        click(screen, R.id.accelerate_button);
        Screens.settle(1500);

        assertEquals(Collections.singletonList(3), OrderStatusFetcher.fetchOrderDetails(String.valueOf(orderId)).blockingGet().getOptionIds());
    }
}
