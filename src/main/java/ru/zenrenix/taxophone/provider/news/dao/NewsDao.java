package ru.zenrenix.taxophone.provider.news.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import ru.zenrenix.taxophone.provider.news2.NewsItem;

@Dao
public interface NewsDao {

    @Query("SELECT * FROM News WHERE VtmKey = :vtmKey ORDER BY CreateTime DESC")
    List<NewsItem> getItems(String vtmKey);

    @Query("SELECT * FROM News WHERE ItemId = :itemId AND VtmKey = :vtmKey LIMIT 1")
    NewsItem findItem(Long itemId, String vtmKey);

    @Query("SELECT COUNT(*) FROM News WHERE VtmKey = :vtmKey AND WasRead = 0")
    int countUnread(String vtmKey);

    @Insert
    void insert(NewsItem item);

    @Insert
    void insertAll(List<NewsItem> items);

    @Query("UPDATE News SET Header = :header, Body = :body, CreateTime = :createTime, WasRead = :wasRead WHERE ItemId = :itemId AND VtmKey = :vtmKey")
    int update(String header, String body, Long createTime, boolean wasRead, Long itemId, String vtmKey);

    @Query("DELETE FROM News WHERE VtmKey = :vtmKey")
    void deleteAll(String vtmKey);
}
