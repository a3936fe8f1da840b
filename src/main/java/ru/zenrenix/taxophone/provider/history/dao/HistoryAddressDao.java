package ru.zenrenix.taxophone.provider.history.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;

@Dao
public interface HistoryAddressDao {

    @Query("SELECT * FROM HistoryAddresses WHERE Name IS NOT NULL AND Name != ''")
    List<OrderCacheItem> getFavorites();

    @Query("SELECT * FROM HistoryAddresses WHERE Name IS NULL OR Name = ''")
    List<OrderCacheItem> getHistory();

    @Query("SELECT * FROM HistoryAddresses WHERE Hash = :hash LIMIT 1")
    OrderCacheItem findByContentHash(String hash);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(OrderCacheItem item);

    @Delete
    void delete(OrderCacheItem item);

    @Query("UPDATE HistoryAddresses SET Title = :title, Subtitle = :subtitle, Entrance = :entrance, Lat = :lat, Lon = :lon, "
            + "ObtainedFrom = :obtainedFrom, Count = :count, LastTripDate = :lastTripDate, Hash = :hash, Name = :name WHERE id = :id")
    int update(String title, String subtitle, String entrance, double lat, double lon, String obtainedFrom, int count,
               Date lastTripDate, String hash, String name, Integer id);
}
