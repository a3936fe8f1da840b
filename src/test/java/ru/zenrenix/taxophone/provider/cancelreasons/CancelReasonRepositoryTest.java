package ru.zenrenix.taxophone.provider.cancelreasons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.cancelreasons.model.CancelReason;
import ru.zenrenix.taxophone.provider.driver.StandInSession;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CancelReasonRepositoryTest {

    private StandInServer server;

    @Before
    public void logIn() throws Exception {
        server = StandInServer.start();
        server.reset();
        StandInSession.start(server, "+7 (900) 555-05-06");
        CancelReasonRepository.getInstance().reset();
    }

    @Test
    public void loadsReasonsOnceAndKeepsThem() {
        CancelReasonRepository repository = CancelReasonRepository.getInstance();

        repository.fetchReasons().blockingAwait(20, TimeUnit.SECONDS);
        List<CancelReason> reasons = repository.getReasons();
        assertEquals(3, reasons.size());
        assertEquals(1, reasons.get(0).getReasonId());

        server.reset();
        repository.fetchReasons().blockingAwait(20, TimeUnit.SECONDS);
        assertSame(reasons, repository.getReasons());
    }

    @Test
    public void loadRefusedByServerFailsAndLeavesNoReasons() {
        server.reset();
        CancelReasonRepository repository = CancelReasonRepository.getInstance();

        repository.fetchReasons().test().awaitDone(20, TimeUnit.SECONDS).assertError(IOException.class);
        assertNull(repository.getReasons());
    }
}
