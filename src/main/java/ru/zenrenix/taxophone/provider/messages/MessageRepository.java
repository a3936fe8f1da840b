/*
 * Lazily created singleton that fronts message data: NewsFetcher loads a JSON response for a
 * program key, NewsParser turns maps or responses into NewsItem objects, and NewsRepository caches
 * them and exposes a change stream. Cache reads and reloads are wrapped in Single.fromCallable, so
 * no cache or network work happens until something subscribes. It also holds the current order id,
 * status and an enabled flag, which this class only stores.
 */
package ru.zenrenix.taxophone.provider.messages;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.account.VirtualServicesManager;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.news.NewsFetcher;
import ru.zenrenix.taxophone.provider.news.NewsParser;
import ru.zenrenix.taxophone.provider.news.NewsPreferences;
import ru.zenrenix.taxophone.provider.news.NewsRepository;
import ru.zenrenix.taxophone.provider.news2.NewsItem;

public class MessageRepository {

    private static MessageRepository instance;
    private NewsFetcher api;
    private NewsRepository cache;
    private NewsParser parser;

    private boolean enabled;
    private Long currentOrderId;
    private String currentStatus;

    private MessageRepository() {
        api = new NewsFetcher();
        cache = new NewsRepository();
        parser = new NewsParser();
    }

    /**
     * The outer null test skips locking once the instance exists, and the inner test stops two
     * threads that both saw null from each building a repository.
     */
    public static MessageRepository getInstance() {
        if (instance == null) {
            synchronized (MessageRepository.class) {
                if (instance == null) {
                    instance = new MessageRepository();
                }
            }
        }
        return instance;
    }

    /**
     * The lookup runs on subscription, and a missing item reaches the subscriber as an error
     * because getCachedMessage throws IOException instead of returning null.
     */
    public Single<NewsItem> observeMessage(Long id, String status) {
        return Single.fromCallable(() -> getCachedMessage(id, status));
    }

    public Single<List<NewsItem>> observeMessages(String status) {
        return Single.fromCallable(() -> getCachedMessages(status));
    }

    public NewsItem parseMessage(Map<String, String> map) {
        return parser.parseMapItem(map);
    }

    /**
     * This is the only synchronized method here, so saveMessage calls reach cache.saveItem one at
     * a time, but other cache calls are not serialized by this lock.
     */
    public synchronized void saveMessage(NewsItem newsItem) {
        cache.saveItem(newsItem);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns whatever NewsPreferences.getUnreadCount gives for the key, and no time is computed
     * here.
     */
    public long getTimeOf(String selectedProgrammKey) {
        return NewsPreferences.getUnreadCount(selectedProgrammKey);
    }

    /**
     * The program key is read once, when this method is called, and is captured by the lambdas. A
     * later change of the selected program therefore does not affect a Single already built, and
     * the fetch and then the parse run only on subscription.
     */
    public Single<List<NewsItem>> reloadMessages() {
        AppLogger.getInstance().logTaggedMessage(MessageRepository.class, "LOADING", "I started");

        final String selectedProgrammKey = VirtualServicesManager.getInstance().getSelectedProgramKey();

        return Single.fromCallable(() -> fetchJson(selectedProgrammKey))
                .map(response -> parseAndCache(selectedProgrammKey, response));
    }

    public void setCurrentOrder(Long id, String status) {
        this.currentOrderId = id;
        this.currentStatus = status;
    }

    public void updateMessage(NewsItem item) {
        cache.addItem(item);
    }

    public io.reactivex.subjects.PublishSubject<Object> observeChanges() {
        return cache.getChanges();
    }

    /**
     * Delegates to NewsPreferences.decrementUnreadCount for the filter key, and nothing here
     * records a time.
     */
    public void markTimestamp(String filter) {
        NewsPreferences.decrementUnreadCount(filter);
    }

    public Long getCurrentOrderId() {
        return currentOrderId;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void clearCache() {
        cache.dispose();
    }

    private NewsItem getCachedMessage(Long id, String status) throws Exception {
        NewsItem item = cache.findItem(id, status);
        if (item == null) {
            throw new IOException();
        }
        return item;
    }

    private JsonObject fetchJson(String key) throws Exception {
        return api.getNews(key);
    }

    /**
     * Items are written to the cache under the key only when the parser returns a non-empty list,
     * so an empty result leaves the cached items untouched.
     */
    private List<NewsItem> parseAndCache(String key, JsonObject response) throws Exception {
        List<NewsItem> items = parser.parseItems(response, key);
        if (items != null && !items.isEmpty()) {
            cache.saveItems(items, key);
        }
        return items;
    }

    private List<NewsItem> getCachedMessages(String status) throws Exception {
        return cache.getItems(status);
    }
}
