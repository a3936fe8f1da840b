package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.session.SessionManager;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.view.Screens;

@RunWith(RobolectricTestRunner.class)
public class ReferralCodeEnterActivityTest {

    private ReferralCodeEnterActivity screen;

    @Before
    public void setUp() throws Exception {
        StandInSession.logIn("+7 900 333-44-55");
    }

    @Test
    public void promoCodeEnteredFromTheDrawerIsCheckedAndKept() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        screen = Drawer.open(main.get(), R.id.nav_item_enter_code);
        main.pause().stop().destroy();

        String status = enter("WELCOME10");

        assertEquals(screen.getString(R.string.fragment_referral_code_promo_value), status);
        assertEquals("WELCOME10", SessionManager.getInstance().getRefreshToken());
    }

    @Test
    public void unknownCodeIsShownWrongAndNotKept() throws Exception {
        screen = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ReferralCodeEnterActivity.class));
        String status = enter("NOSUCHCODE");

        assertEquals(screen.getString(R.string.fragment_referral_code_wrong_value), status);
        assertEquals("", SessionManager.getInstance().getRefreshToken());
        assertEquals("", SessionManager.getInstance().getUserToken());
    }

    private String enter(String code) throws Exception {
        ((EditText) screen.findViewById(R.id.referral_edit)).setText(code);
        Screens.settle(3000);
        Screens.print(screen);
        return ((TextView) screen.findViewById(R.id.referral_status)).getText().toString();
    }
}
