package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.Screens;

/** Reaches screens as a logged-in client does: the main screen, then an item of its drawer. */
final class Drawer {

    private Drawer() {
    }

    /** Opens the main screen and drops whatever it starts on its own (guides, news, privacy...). */
    static MainActivity openMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Screens.open(new Intent(app, MainActivity.class));
        Screens.settle(1500);
        while (shadowOf(app).getNextStartedActivity() != null) {
            Screens.settle(100);
        }
        return main;
    }

    /** Picks a visible drawer item and opens the screen it starts. */
    static <T extends Activity> T open(Activity menu, int itemId) throws Exception {
        NavigationView nav = menu.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(itemId);
        assertTrue(item.getTitle() + " shown", item.isVisible());
        nav.getMenu().performIdentifierAction(itemId, 0);
        Intent next = Screens.awaitNextStarted();
        assertNotNull(next);
        T screen = Screens.open(next);
        Screens.settle(1000);
        return screen;
    }

    /** Lays a list out and gives its first row. */
    static View firstRow(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(0);
    }

    /** Clicks a FooterButtonView the way a tap reaches it (its inner layout holds the listener). */
    static void clickFooter(View footer) {
        ((ViewGroup) footer).getChildAt(0).performClick();
    }
}
