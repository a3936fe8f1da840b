package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import standin.StandInServer;

/** comfort-line runs the full menu (app_mode 1); a class of its own, as the options of one company stay for the JVM. */
@RunWith(RobolectricTestRunner.class)
public class FullMenuModeTest {

    @Test
    public void nextOnARouteShowsThePaymentOptionsAndPreOrderTabs() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        StandInSession.start(server, "+7 999 777-88-99", "comfort-line");
        MainActivity main = MainActivityTest.openAtTverskaya();
        MainActivityTest.pickDestination(main, "Red Square");

        View footer = main.findViewById(R.id.footer_button);
        assertNotNull(MainActivityTest.find(footer, TextView.class, main.getString(R.string.button_next)));
        ((ViewGroup) footer).getChildAt(0).performClick();
        Screens.settle(2000);
        assertNotNull(MainActivityTest.find(footer, TextView.class, main.getString(R.string.create_order_btn_text)));
        assertTrue(main.findViewById(R.id.requirements_tab_view).isShown());
        assertTrue(main.findViewById(R.id.pre_order_time_tab_view).isShown());
        View payment = main.findViewById(R.id.payment_type_tab_view);
        assertTrue(payment.isShown());

        payment.performClick();
        Screens.settle(2000);
        // comfort-line has no card agreement (payment_use_agreement), so its list offers no Add card
        PaymentOptionsListView list = MainActivityTest.find(main.getWindow().getDecorView(), PaymentOptionsListView.class, null);
        assertNotNull(MainActivityTest.find(list, TextView.class, main.getString(R.string.select_payment_options_cash)));
    }
}
