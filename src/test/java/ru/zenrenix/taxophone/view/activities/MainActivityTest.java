package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew.SelectionManager;
import ru.zenrenix.taxophone.provider.crewinfo.AvailableCrewCache;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.location.LocationProvider;
import ru.zenrenix.taxophone.provider.order_provider.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.address.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order.Order;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void orderPutTogetherOnTheMainScreenReachesTheStandIn() throws Exception {
        StandInServer server = StandInSession.logIn("+7 999 111-22-33");
        MainActivity main = openAtTverskaya();
        assertTrue(Screens.print(main).contains("Tverskaya street, 1"));
        assertFalse(AvailableCrewCache.getInstance().getCrews().isEmpty());

        pickDestination(main, "Bolshoi");
        assertEquals("Bolshoi Theatre", OrderManager.getInstance().getArrivalAddress().getLabel());

        TextView comfort = find(main.getWindow().getDecorView(), TextView.class, "Comfort");
        ((View) comfort.getParent()).performClick();
        Screens.settle(2000);
        assertEquals(2, SelectionManager.getInstance().getSelected().getCrewTypeId().intValue());
        assertTrue(Screens.print(main).contains("~250.0 RUB"));

        ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0).performClick();
        Screens.settle(2000);
        // the bonus hint is the one check that asks here; answer it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent next = Screens.awaitNextStarted();
        assertEquals(SelectCrewActivity.class.getName(), next.getComponent().getClassName());
        Screens.open(next);
        Screens.settle(2000);

        OrderManager.getInstance().reloadOrders().blockingAwait(20, TimeUnit.SECONDS);
        assertEquals(1, OrderManager.getInstance().getOrders().size());
        Order order = OrderManager.getInstance().getOrders().get(0);
        assertTrue(order.getLastStop().getLabel().startsWith("Bolshoi Theatre"));
    }

    @Test
    public void plusOnTheDestinationAddsAStop() throws Exception {
        StandInSession.logIn("+7 999 111-22-34");
        MainActivity main = openAtTverskaya();
        View arrivals = main.findViewById(R.id.arrival_address_views);
        pickDestination(main, "Red Square");
        View plus = arrivals.findViewById(R.id.add_address);
        assertTrue(plus.isShown());

        plus.performClick();
        Screens.settle(1000);
        assertEquals(2, ((ViewGroup) arrivals.findViewById(R.id.arrival_addresses_layout)).getChildCount());
        pickSuggested(main, "Kazansky");

        List<AddressBeforeCreating> stops = OrderManager.getInstance().getSelection().getStops();
        assertEquals("Tverskaya street, 1", stops.get(0).getLabel());
        assertEquals("Red Square", stops.get(1).getLabel());
        assertEquals("Kazansky railway station", stops.get(2).getLabel());
        // Comfort over 3.6 km through Red Square; straight to the station it is 3.2 km and 292 RUB
        assertTrue(Screens.print(main).contains("\"Comfort\" \"~309.0 RUB\""));
    }

    @Test
    public void stopDraggedToTheTopOfTheTrackListOpensAsTheDeparture() throws Exception {
        StandInSession.logIn("+7 999 111-22-37");
        OrderManager.getInstance().getSelection().resetStops();
        MainActivity main = openAtTverskaya();
        View arrivals = main.findViewById(R.id.arrival_address_views);
        pickDestination(main, "Red Square");
        arrivals.findViewById(R.id.add_address).performClick();
        Screens.settle(1000);
        pickSuggested(main, "Kazansky");
        arrivals.findViewById(R.id.address_clickable_area).performClick(); // with two stops: the track list
        Screens.settle(2000);
        RecyclerView track = (RecyclerView) find(main.getWindow().getDecorView(), TextView.class, "Kazansky railway station")
                .getParent().getParent();

        View departure = track.getChildAt(0);
        AddressBeforeCreating tverskaya = OrderManager.getInstance().getSelection().getFirstStop();
        float x = departure.getWidth() / 2f;
        float y = departure.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        track.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000)); // a long press picks the row up
        for (int step = 1; step <= 10; step++) { // the departure is dragged down past Red Square
            track.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + step * departure.getHeight() / 7f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        track.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + 10 * departure.getHeight() / 7f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Red Square", OrderManager.getInstance().getSelection().getStops().get(0).getLabel());

        ((View) find(track, TextView.class, "Red Square").getParent()).performClick();
        Screens.settle(1000);
        SuggestedAddressesView search = find(main.getWindow().getDecorView(), SuggestedAddressesView.class, null);
        assertEquals("Red Square", ((EditText) search.findViewById(R.id.address_title_edit_text)).getText().toString());
        // the other cases start from Tverskaya street alone
        OrderManager.getInstance().getSelection().setStops(new ArrayList<>(Collections.singletonList(tverskaya)));
    }

    @Test
    public void optionsPreOrderTimeAndPhoneToDialReachTheOrder() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // the phone's clock is not the service's (Moscow)
        StandInServer server = StandInSession.logIn("+7 999 111-22-35");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        OrderManager.getInstance().getSelection().resetStops(); // a stop another test added stays in the draft
        MainActivity main = openAtTverskaya();
        pickDestination(main, "Bolshoi");
        View tab = main.findViewById(R.id.select_requirements_tab_view);
        assertTrue(tab.isShown());
        tab.performClick();
        Screens.settle(2000);
        tapRow(main, "Child seat");

        tapRow(main, main.getString(R.string.requirements_views_pre_order_time));
        find(main.getWindow().getDecorView(), SwitchCompat.class, null).performClick();
        Screens.settle(1000);
        SingleDateAndTimePicker picker = find(main.getWindow().getDecorView(), SingleDateAndTimePicker.class, null);
        NumberPicker hours = (NumberPicker) picker.getChildAt(1);
        if (hours.getValue() > 21) {
            spin((NumberPicker) picker.getChildAt(0), 1);
            spin(hours, -22);
        } else {
            spin(hours, 2);
        }
        Screens.settle(500);
        NumberPicker days = (NumberPicker) picker.getChildAt(0);
        NumberPicker minutes = (NumberPicker) picker.getChildAt(2);
        String shown = days.getDisplayedValues()[days.getValue()] + " " + hours.getDisplayedValues()[hours.getValue()]
                + ":" + minutes.getDisplayedValues()[minutes.getValue()];

        tapRow(main, main.getString(R.string.requirements_views_list_title));
        tapRow(main, main.getString(R.string.menu_select_other_phone_desc));
        main.findViewById(R.id.choose_contacts_phone).performClick();
        Screens.settle(500);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        Screens.settle(2000);
        assertTrue(Screens.print(main).contains("+7 (916) 123-45-67"));
        ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0).performClick(); // Apply
        Screens.settle(2000);

        ((ViewGroup) main.findViewById(R.id.footer_button)).getChildAt(0).performClick(); // Order
        Screens.settle(2000);
        Dialog hint = ShadowDialog.getLatestDialog();
        if (hint != null && hint.isShowing()) {
            // the bonus hint asks once
            ((AlertDialog) hint).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        Screens.open(Screens.awaitNextStarted());
        Screens.settle(2000);
        OrderManager.getInstance().reloadOrders().blockingAwait(20, TimeUnit.SECONDS);
        Order order = OrderManager.getInstance().getOrders().get(0);
        JsonObject sent = JsonParser.parseString(server.orderRequest(order.getId())).getAsJsonObject();
        assertEquals("[1]", sent.get("requirements").toString());
        // calc_order_cost carried the seat too: its estimate is the price the stand-in charges with it
        assertEquals(order.getPrice(), sent.get("preliminary_cost").getAsDouble(), 0.01);
        assertEquals("+79161234567", sent.get("phone_to_dial").getAsString());
        assertFalse(sent.get("source_time_is_now").getAsBoolean());
        // the time booked is the one the picker shows, both in the service's time
        SimpleDateFormat sourceTime = new SimpleDateFormat("yyyyMMddHHmmss");
        assertEquals(shown, new SimpleDateFormat("EEE d MMM HH:mm")
                .format(sourceTime.parse(sent.get("source_time").getAsString())));
        // the first time offered is half an hour on (min_time_limit_for_prior_order), rounded up to 5 minutes
        sourceTime.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        long ahead = sourceTime.parse(sent.get("source_time").getAsString()).getTime() - System.currentTimeMillis();
        assertTrue(ahead > TimeUnit.MINUTES.toMillis(145) && ahead < TimeUnit.MINUTES.toMillis(156));
    }

    @Test
    public void phoneTypedAndDoneOnTheKeyboardIsTheOneToDial() throws Exception {
        StandInSession.logIn("+7 999 111-22-36");
        MainActivity main = openAtTverskaya();
        pickDestination(main, "Bolshoi");
        main.findViewById(R.id.select_requirements_tab_view).performClick();
        Screens.settle(2000);
        tapRow(main, main.getString(R.string.menu_select_other_phone_desc));
        EditText phone = main.findViewById(R.id.other_number);
        phone.setText("+7 (916) 765-43-21");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.settle(2000);
        assertEquals("+79167654321", OrderManager.getInstance().getPhoneToDial());
    }

    /** The phone's contacts as the picker hands one back: a single number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+7 916 123-45-67"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Taps the destination row and picks the first suggestion for the text typed. */
    static void pickDestination(MainActivity main, String text) throws InterruptedException {
        main.findViewById(R.id.arrival_address_views).findViewById(R.id.address_clickable_area).performClick();
        Screens.settle(500);
        pickSuggested(main, text);
    }

    private static void pickSuggested(MainActivity main, String text) throws InterruptedException {
        SuggestedAddressesView suggested = find(main.getWindow().getDecorView(), SuggestedAddressesView.class, null);
        ((EditText) suggested.findViewById(R.id.address_title_edit_text)).setText(text);
        Screens.settle(2000);
        RecyclerView list = suggested.findViewById(R.id.suggested_addresses_recycler_view);
        list.getChildAt(0).performClick();
        Screens.settle(2000);
    }

    private static void tapRow(MainActivity main, String text) throws InterruptedException {
        ((View) find(main.getWindow().getDecorView(), TextView.class, text).getParent()).performClick();
        Screens.settle(2000);
    }

    /** Drags a wheel of the time picker up (or down) until it has turned this many values. */
    public static void spin(NumberPicker wheel, int steps) {
        int target = wheel.getValue() + steps;
        long down = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        long time = down;
        while (wheel.getValue() != target && time < down + 30000) {
            y -= Math.signum(steps) * 2;
            time += 10;
            wheel.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(down, time + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown()
                && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the main screen as the launcher does for a logged-in client, with the fix its location step left: Tverskaya street 1. */
    public static MainActivity openAtTverskaya() throws Exception {
        return openAt(55.7570, 37.6146);
    }

    /** Opens the main screen as the launcher does for a logged-in client whose location step left this fix. */
    public static MainActivity openAt(double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        LocationProvider.getInstance().setLocation(fix);
        MainActivity main = Screens.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        Screens.settle(3000);
        return main;
    }
}
