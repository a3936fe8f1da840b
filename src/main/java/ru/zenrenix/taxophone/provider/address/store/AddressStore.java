/*
 * Persists address records of type OrderCacheItem through the order cache DAO. It keeps a capped,
 * uniquely named favorites list and a capped history list. Public Completable methods validate
 * their input at call time and, on failure, return a Completable that only errors. Otherwise they
 * emit the same address through Single.just, run a private helper in map on the io scheduler, and
 * discard the result. Helpers match records by content hash via findExisting and trim history
 * before inserting a new entry, while loadFavorites and loadHistory query synchronously and sort
 * in place.
 */
package ru.zenrenix.taxophone.provider.address.store;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.provider.database_provider.DatabaseProvider;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;

public class AddressStore {
    /**
     * Exposed through getFavoritesLimit, while addFavoriteItem checks the same value as a literal
     * 20, so the two must be kept equal.
     */
    private static final int FAVORITES_LIMIT = 20;

    /**
     * Runs on the io scheduler, and result is the same object as address because Single.just emits
     * the caller's instance. It rejects with IOException when 20 favorites already exist or when a
     * favorite shares the sort key ignoring case, so "Home" collides with "home".
     */
    private static OrderCacheItem addFavoriteItem(OrderCacheItem address, OrderCacheItem result) throws Exception {
        List<OrderCacheItem> items = loadFavorites();
        if (items.size() >= 20) {
            throw new IOException("Favorites list limit reached");
        }

        for (OrderCacheItem favorite : items) {
            if (favorite != null && favorite.getSortKey() != null && favorite.getSortKey().equalsIgnoreCase(address.getSortKey())) {
                throw new IOException("Item with the same name exists");
            }
        }

        // A row with the same content hash but an empty sort key, such as one saved by
        // saveHistoryEntry, becomes a favorite by receiving the new sort key. A row that already
        // has a sort key is a favorite under another name, so it is rejected.
        OrderCacheItem existing = findExisting(address);
        if (existing != null) {
            if (!TextUtils.isEmpty(existing.getSortKey())) {
                throw new IOException("Item with the same name exists");
            }
            existing.setSortKey(result.getSortKey());
            DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().update(
                    existing.getLabel(),
                    existing.getToAddress(),
                    existing.getDetails(),
                    existing.getLatitude2(),
                    existing.getLongitude2(),
                    existing.getTariffName(),
                    existing.getStatus(),
                    existing.getCreatedAt(),
                    existing.getContentHash(),
                    existing.getSortKey(),
                    existing.getServerId()
            );
            return existing;
        } else {
            // No row with this content hash exists yet, so the record is stored as a new row.
            DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().insert(result);
            return result;
        }
    }

    /**
     * The same-name check skips the entry whose server id equals the address's own, so renaming an
     * item to a different letter case of its own name passes.
     */
    private static OrderCacheItem applyUpdate(OrderCacheItem address, Integer oldServerId, OrderCacheItem updated) throws Exception {
        List<OrderCacheItem> favorites = loadFavorites();
        for (OrderCacheItem favorite : favorites) {
            if (favorite != null
                    && favorite.getSortKey() != null
                    && favorite.getSortKey().equalsIgnoreCase(address.getSortKey())
                    && !favorite.getServerId().equals(address.getServerId())) {
                throw new IOException("Item with the same name exists");
            }
        }

        // When the server id has changed, the row under the old id is deleted first, using a stub
        // that carries only that id, and then the new values are written.
        if (oldServerId != null && !oldServerId.equals(address.getServerId())) {
            OrderCacheItem toRemove = new OrderCacheItem();
            toRemove.setServerId(oldServerId);
            DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().delete(toRemove);
        }

        DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().update(
                address.getLabel(),
                address.getToAddress(),
                address.getDetails(),
                address.getLatitude2(),
                address.getLongitude2(),
                address.getTariffName(),
                address.getStatus(),
                address.getCreatedAt(),
                address.getContentHash(),
                address.getSortKey(),
                address.getServerId()
        );

        // updated is the same instance as address, emitted by Single.just.
        return updated;
    }

    private static OrderCacheItem insertHistoryItem(OrderCacheItem address, OrderCacheItem copy) throws Exception {
        // A known content hash raises the status to one above the stored value, so a stored 2
        // becomes 3, and the update below writes it. A new address first makes room via
        // trimHistory and is inserted, and then the same update runs for it too.
        OrderCacheItem existing = findExisting(address);
        if (existing != null) {
            address.setStatus(existing.getStatus() + 1);
        } else {
            trimHistory();
            DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().insert(copy);
        }

        DatabaseProvider.getInstance().getDatabase().getOrderCacheDao()
                .update(
                        address.getLabel(),
                        address.getToAddress(),
                        address.getDetails(),
                        address.getLatitude2(),
                        address.getLongitude2(),
                        address.getTariffName(),
                        address.getStatus(),
                        address.getCreatedAt(),
                        address.getContentHash(),
                        address.getSortKey(),
                        address.getServerId()
                );
        return copy;
    }

    private static OrderCacheItem insertOrUpdateHistory(OrderCacheItem address, OrderCacheItem copy) throws Exception {
        // Unlike insertHistoryItem, the insert runs in both branches and no update follows; for a
        // known hash, only the status is raised before inserting.
        OrderCacheItem existing = findExisting(address);
        if (existing != null) {
            address.setStatus(existing.getStatus() + 1);
        } else {
            trimHistory();
        }
        DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().insert(copy);
        return copy;
    }

    /**
     * The checks run when this method is called, not on subscribe, and each failure yields a
     * Completable that errors with IOException once subscribed. Nothing touches the database until
     * subscription.
     */
    public static Completable addToFavorites(OrderCacheItem address) {
        if (address == null) {
            return Observable.error((Throwable) new IOException("Address can't be null"))
                    .ignoreElements();
        } else if (TextUtils.isEmpty(address.getLabel())) {
            return Observable.error((Throwable) new IOException("Address title can't be empty"))
                    .ignoreElements();
        } else if (TextUtils.isEmpty(address.getSortKey())) {
            return Observable.error((Throwable) new IOException("Address name can't be empty"))
                    .ignoreElements();
        }
        // Emission starts on a new thread, then observeOn moves the map, and with it every DAO
        // call, to the io scheduler.
        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(copy -> addFavoriteItem(address, copy))
                .ignoreElement();
    }

    /**
     * Only null is rejected, and the delete runs on the io scheduler once the Completable is
     * subscribed.
     */
    public static Completable deleteFavorite(OrderCacheItem address) {
        if (address == null) {
            return Observable.error((Throwable) new IOException("Address can't be null"))
                    .ignoreElements();
        }
        return Completable.fromAction(() -> DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().delete(address))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Queries on the calling thread and sorts the returned list in place by sort key. The favorite
     * helpers call it from the io scheduler.
     */
    public static List<OrderCacheItem> loadFavorites() {
        List<OrderCacheItem> list = DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().getFavorites();
        Collections.sort(list, new OrderCacheItem.SortKeyComparator());
        return list;
    }

    /**
     * Validates like saveHistoryEntry but leaves the sort key as given, and hands the work to
     * insertOrUpdateHistory.
     */
    public static Completable insertHistory(OrderCacheItem address) {
        if (address == null) {
            return Observable.error((Throwable) new IOException("Address can't be null"))
                    .ignoreElements();
        } else if (TextUtils.isEmpty(address.getLabel())) {
            return Observable.error((Throwable) new IOException("Address title can't be empty"))
                    .ignoreElements();
        }
        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(copy -> insertOrUpdateHistory(address, copy))
                .ignoreElement();
    }

    /**
     * Returns null when no row has the item's content hash, and every caller checks for that case.
     */
    private static OrderCacheItem findExisting(OrderCacheItem item) {
        return DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().findByContentHash(item.getContentHash());
    }

    // Drops the oldest history entries so that a new one still fits into 30
    private static void trimHistory() {
        List<OrderCacheItem> history = loadHistory();
        // With 32 entries, indices 29 to 31 are deleted, leaving 29 so that the following insert
        // makes 30. With 29 or fewer entries, nothing is deleted. The removed entries are those
        // after the first 29 in loadHistory's order.
        if (history.size() >= 30) {
            for (int i = 0; i < history.size(); i++) {
                if (i >= 29) {
                    OrderCacheItem removable = history.get(i);
                    DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().delete(removable);
                }
            }
        }
    }

    /**
     * Sorted in place by CreatedAtComparator, and trimHistory relies on this order to choose which
     * entries to delete.
     */
    public static List<OrderCacheItem> loadHistory() {
        List<OrderCacheItem> list = DatabaseProvider.getInstance().getDatabase().getOrderCacheDao().getHistory();
        Collections.sort(list, new OrderCacheItem.CreatedAtComparator());
        return list;
    }

    public static Completable saveHistoryEntry(OrderCacheItem address) {
        if (address == null) {
            return Observable.error((Throwable) new IOException("Address can't be null"))
                    .ignoreElements();
        } else if (TextUtils.isEmpty(address.getLabel())) {
            return Observable.error((Throwable) new IOException("Address title can't be empty"))
                    .ignoreElements();
        }
        // The sort key is cleared at call time, which changes the caller's object even if the
        // Completable is never subscribed. The stored entry then has no name, which
        // addFavoriteItem treats as free to promote.
        address.setSortKey(null);
        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(copy -> insertHistoryItem(address, copy))
                .ignoreElement();
    }

    /**
     * oldServerId may be null, in which case applyUpdate deletes no row.
     */
    public static Completable updateAddress(OrderCacheItem address, Integer oldServerId) {
        if (address == null) {
            return Observable.error((Throwable) new IOException("Address can't be null"))
                    .ignoreElements();
        } else if (TextUtils.isEmpty(address.getLabel())) {
            return Observable.error((Throwable) new IOException("Address title can't be empty"))
                    .ignoreElements();
        } else if (TextUtils.isEmpty(address.getSortKey())) {
            return Observable.error((Throwable) new IOException("Address name can't be empty"))
                    .ignoreElements();
        }

        return Single.just(address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(Schedulers.io())
                .map(copy -> applyUpdate(address, oldServerId, copy))
                .ignoreElement();
    }

    /**
     * Returns FAVORITES_LIMIT, which is 20, for callers that show or check the cap.
     */
    public static int getFavoritesLimit() {
        return FAVORITES_LIMIT;
    }
}
