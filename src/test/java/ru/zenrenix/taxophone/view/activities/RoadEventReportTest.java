package ru.zenrenix.taxophone.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.roadevents.RoadEventManager;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.view.Screens;
import ru.zenrenix.taxophone.view.dialogs.RoadEventCreateDialog;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import ru.zenrenix.taxophone.view.view.map.markers.MapMarkerFactory;

@RunWith(RobolectricTestRunner.class)
public class RoadEventReportTest {

    @Test
    public void longPressOnTheBundleMapReportsAnEventThatItsMarkerShows() throws Exception {
        SpecialTransportSession.start("+7 (900) 555-07-10");
        SpecialTransportSession.bookTowTruck();
        SpecialTransportBundleStatusActivity status = SpecialTransportSession.openRunningBundle();
        Screens.settle(2000);

        View touchArea = status.findViewById(R.id.map_view_touchable_layer);
        long now = SystemClock.uptimeMillis();
        touchArea.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        RoadEventCreateDialog create = (RoadEventCreateDialog) status.getSupportFragmentManager()
                .findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG");
        View form = create.getView();
        // without Google Play services the map can't turn the pressed pixel into coordinates; give the point it would
        create.setLocation(new GeoPoint(55.7575, 37.6130));
        SpecialTransportSession.tap(SpecialTransportSession.find(form, "Accident"));
        ((EditText) form.findViewById(R.id.comment)).setText("two cars");
        form.findViewById(R.id.ok_button).performClick();
        Screens.settle(2000);
        assertTrue(create.isRemoving() || create.getDialog() == null || !create.getDialog().isShowing());

        List<RoadEvent> events = RoadEventManager.getInstance().getRoadEvents();
        assertEquals(1, events.size());
        status.onMapMarkerClicked(MapMarkerFactory.createRoadEventMarkers(events).get(0));
        Screens.settle(200);
        DialogFragment view = (DialogFragment) status.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_VIEW_DIALOG_TAG");
        String shown = SpecialTransportSession.texts(view.getView());
        System.out.println("[screen] RoadEventViewDialog:" + shown);
        assertTrue(shown, shown.contains("Accident") && shown.contains("two cars"));
    }
}
