package ru.zenrenix.taxophone.provider.news;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.provider.database_provider.DatabaseProvider;
import ru.zenrenix.taxophone.provider.database_provider.converters.DateConverter;
import ru.zenrenix.taxophone.provider.log.AppLogger;
import ru.zenrenix.taxophone.provider.news.dao.NewsDao;
import ru.zenrenix.taxophone.provider.news2.NewsItem;

public class NewsRepository {

    private PublishSubject<Object> changes = PublishSubject.create();
    private CompositeDisposable disposables = new CompositeDisposable();

    public PublishSubject<Object> getChanges() {
        return changes;
    }

    public NewsItem findItem(Long id, String key) {
        return getDao().findItem(id, key);
    }

    public List<NewsItem> getItems(String key) {
        return getDao().getItems(key);
    }

    public synchronized void saveItems(List<NewsItem> items, String key) {
        NewsDao dao = getDao();
        for (NewsItem item : items) {
            NewsItem existing = dao.findItem(item.getNewsId(), key);
            item.setRead(existing != null && existing.isRead());
            item.setLink(key);
        }
        DatabaseProvider.getInstance().getDatabase().runInTransaction(() -> {
            dao.deleteAll(key);
            dao.insertAll(items);
        });
        onItemsSaved(key);
    }

    public void saveItem(NewsItem item) {
        runAsync(() -> {
            NewsDao dao = getDao();
            if (dao.findItem(item.getNewsId(), item.getLink()) == null) {
                dao.insert(item);
            } else {
                updateItem(item);
            }
            onItemsSaved(item.getLink());
        });
    }

    public void addItem(NewsItem item) {
        runAsync(() -> {
            updateItem(item);
            changes.onNext(item);
        });
    }

    public void dispose() {
        disposables.clear();
    }

    private void updateItem(NewsItem item) {
        getDao().update(item.getTitle(), item.getText(), DateConverter.toTimestamp(item.getDate()), item.isRead(),
                item.getNewsId(), item.getLink());
    }

    private void onItemsSaved(String key) {
        NewsPreferences.setUnreadCount(key, getDao().countUnread(key));
        changes.onNext(key);
    }

    private void runAsync(io.reactivex.functions.Action action) {
        disposables.add(Completable.fromAction(action)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> {}, AppLogger.getInstance()::logException));
    }

    private static NewsDao getDao() {
        return DatabaseProvider.getInstance().getDatabase().getNewsDao();
    }
}
