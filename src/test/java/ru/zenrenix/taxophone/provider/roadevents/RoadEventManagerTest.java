package ru.zenrenix.taxophone.provider.roadevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.driver.StandInSession;
import ru.zenrenix.taxophone.provider.roadevents.model.NewRoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEvent;
import ru.zenrenix.taxophone.provider.roadevents.model.RoadEventType;
import ru.zenrenix.taxophone.view.view.cancel.GeoPoint;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RoadEventManagerTest {

    private final RoadEventManager manager = RoadEventManager.getInstance();
    private RoadEventType accident;

    @Before
    public void logIn() throws Exception {
        StandInServer server = StandInServer.start();
        server.reset();
        StandInSession.start(server, "+7 (900) 555-03-04");
        accident = manager.loadRoadEventTypes().blockingGet().get(0);
    }

    @Test
    public void reportedEventIsSentAndShownAmongActiveEvents() {
        NewRoadEvent event = new NewRoadEvent();
        event.setTypeId(accident.getId());
        event.setLocation(new GeoPoint(55.7575, 37.6130));
        event.setComment("two cars");
        manager.setNewRoadEvent(event);

        assertTrue(manager.sendPendingRoadEvent().blockingGet());
        assertNull(manager.getNewRoadEvent());

        List<RoadEvent> events = manager.pollRoadEvents().blockingFirst();
        assertEquals(1, events.size());
        assertEquals("two cars", events.get(0).getComment());
        assertEquals(accident.getId(), events.get(0).getType().getId());
    }

    @Test
    public void eventWithoutPlaceIsRefusedAndKeptPending() {
        NewRoadEvent event = new NewRoadEvent();
        event.setTypeId(accident.getId());
        manager.setNewRoadEvent(event);

        Throwable error = manager.sendPendingRoadEvent().test().awaitDone(20, TimeUnit.SECONDS)
                .errors().get(0);

        assertTrue(error instanceof IllegalArgumentException);
        assertSame(event, manager.getNewRoadEvent());
    }
}
