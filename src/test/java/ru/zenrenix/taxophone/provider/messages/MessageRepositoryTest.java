package ru.zenrenix.taxophone.provider.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.news2.NewsItem;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MessageRepositoryTest {

    private static final String KEY = "city-taxi";

    @Before
    public void selectCompany() {
        StandInServer.start();
        VirtualServicesManager services = VirtualServicesManager.getInstance();
        services.ensureLoaded().blockingAwait(20, TimeUnit.SECONDS);
        services.selectProgramByKey(KEY);
    }

    @Test
    public void newsAreLoadedStoredAndKeepTheirReadMark() {
        MessageRepository repository = MessageRepository.getInstance();

        assertEquals(2, repository.reloadMessages().subscribeOn(Schedulers.io()).timeout(20, TimeUnit.SECONDS).blockingGet().size());
        List<NewsItem> stored = repository.observeMessages(KEY).subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(2, stored.size());
        assertEquals("Child seats", stored.get(0).getTitle());
        assertEquals(2, repository.getTimeOf(KEY));

        NewsItem first = stored.get(0);
        first.setRead(true);
        TestObserver<Object> changes = repository.observeChanges().test();
        repository.updateMessage(first);
        changes.awaitCount(1);
        repository.markTimestamp(KEY);
        assertEquals(1, repository.getTimeOf(KEY));

        repository.reloadMessages().subscribeOn(Schedulers.io()).timeout(20, TimeUnit.SECONDS).blockingGet();
        assertTrue(repository.observeMessage(first.getNewsId(), KEY).subscribeOn(Schedulers.io()).blockingGet().isRead());
        assertEquals(1, repository.getTimeOf(KEY));
    }

    @Test
    public void pushedNewsIsStoredForTheSelectedCompany() {
        Map<String, String> data = new HashMap<>();
        data.put("type", "client_news");
        data.put("news_id", "7");
        data.put("header", "Night tariff");
        data.put("msg", "Cheaper rides after midnight");
        MessageRepository repository = MessageRepository.getInstance();
        NewsItem item = repository.parseMessage(data);

        TestObserver<Object> changes = repository.observeChanges().test();
        repository.saveMessage(item);
        changes.awaitCount(1);

        NewsItem stored = repository.observeMessage(7L, KEY).subscribeOn(Schedulers.io()).blockingGet();
        assertEquals("Cheaper rides after midnight", stored.getText());
        repository.observeMessage(8L, KEY).subscribeOn(Schedulers.io()).test()
                .awaitDone(5, TimeUnit.SECONDS).assertError(java.io.IOException.class);
    }
}
