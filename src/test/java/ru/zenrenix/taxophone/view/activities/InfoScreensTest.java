package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.locale.LocaleManager;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.view.Screens;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void languageChosenFromTheDrawerRestartsTheScreens() throws Exception {
        StandInSession.logIn("+7 999 555-66-77");
        MainActivity main = Drawer.openMain();
        SelectLangActivity languages = Drawer.open(main, R.id.nav_item_lang);

        RecyclerView list = languages.findViewById(R.id.select_lang_recycler);
        Drawer.firstRow(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Deutsch".contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.item_lang_title)).getText())) {
                list.getChildAt(i).findViewById(R.id.item_lang_view).performClick();
            }
        }
        Intent next = Screens.awaitNextStarted();
        Screens.settle(500);

        assertTrue(languages.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("de", LocaleManager.getInstance().getLanguageCode(languages));
        Activity fresh = Screens.open(next);
        assertEquals("de", fresh.getResources().getConfiguration().getLocales().get(0).getLanguage());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        Screens.settle(500);
        assertTrue(main.isDestroyed());
    }

    @Test
    public void otherInformationScreensOpenFromTheDrawer() throws Exception {
        StandInSession.logIn("+7 999 555-66-78");
        MainActivity main = Drawer.openMain();

        assertTrue(Screens.print(Drawer.open(main, R.id.menu_item_tariffs)).contains("City Taxi"));
        Activity about = Drawer.open(main, R.id.nav_item_about);
        assertTrue(Screens.print(about).contains(about.getString(R.string.about_personal_data_request)));
        about.findViewById(R.id.privacy_content).performClick();
        assertTrue(Screens.print(Screens.open(Screens.awaitNextStarted())).contains("City Taxi stand-in"));

        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_toast_msg), ShadowToast.getTextOfLatestToast());
    }
}
