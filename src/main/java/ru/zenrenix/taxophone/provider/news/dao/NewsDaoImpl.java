package ru.zenrenix.taxophone.provider.news.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.database_provider.converters.DateConverter;
import ru.zenrenix.taxophone.provider.news2.NewsItem;

public final class NewsDaoImpl implements NewsDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<NewsItem> __insertionAdapterOfNewsItem;

    private final SharedSQLiteStatement __preparedStmtOfUpdate;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public NewsDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfNewsItem = new EntityInsertionAdapter<NewsItem>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `News` (`id`,`ItemId`,`Header`,`Body`,`CreateTime`,`WasRead`,`VtmKey`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NewsItem value) {
                stmt.bindNull(1);
                if (value.getNewsId() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, value.getNewsId());
                }
                if (value.getTitle() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getTitle());
                }
                if (value.getText() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getText());
                }
                final Long _tmp = DateConverter.toTimestamp(value.getDate());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp);
                }
                final int _tmp_1 = value.isRead() ? 1 : 0;
                stmt.bindLong(6, _tmp_1);
                if (value.getLink() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getLink());
                }
            }
        };
        this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE News SET Header = ?, Body = ?, CreateTime = ?, WasRead = ? WHERE ItemId = ? AND VtmKey = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM News WHERE VtmKey = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final NewsItem item) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfNewsItem.insert(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAll(final List<NewsItem> items) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfNewsItem.insert(items);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int update(final String header, final String body, final Long createTime, final boolean wasRead,
                      final Long itemId, final String vtmKey) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
        int _argIndex = 1;
        if (header == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, header);
        }
        _argIndex = 2;
        if (body == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, body);
        }
        _argIndex = 3;
        if (createTime == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, createTime);
        }
        _argIndex = 4;
        final int _tmp = wasRead ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 5;
        if (itemId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, itemId);
        }
        _argIndex = 6;
        if (vtmKey == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, vtmKey);
        }
        __db.beginTransaction();
        try {
            final int _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdate.release(_stmt);
        }
    }

    @Override
    public void deleteAll(final String vtmKey) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        int _argIndex = 1;
        if (vtmKey == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, vtmKey);
        }
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public List<NewsItem> getItems(final String vtmKey) {
        final String _sql = "SELECT * FROM News WHERE VtmKey = ? ORDER BY CreateTime DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (vtmKey == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, vtmKey);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<NewsItem> _result = new ArrayList<NewsItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(readItem(_cursor));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public NewsItem findItem(final Long itemId, final String vtmKey) {
        final String _sql = "SELECT * FROM News WHERE ItemId = ? AND VtmKey = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (itemId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindLong(_argIndex, itemId);
        }
        _argIndex = 2;
        if (vtmKey == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, vtmKey);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final NewsItem _result;
            if (_cursor.moveToFirst()) {
                _result = readItem(_cursor);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int countUnread(final String vtmKey) {
        final String _sql = "SELECT COUNT(*) FROM News WHERE VtmKey = ? AND WasRead = 0";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (vtmKey == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, vtmKey);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    private NewsItem readItem(Cursor _cursor) {
        final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
        final int _cursorIndexOfHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "Header");
        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "Body");
        final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "CreateTime");
        final int _cursorIndexOfWasRead = CursorUtil.getColumnIndexOrThrow(_cursor, "WasRead");
        final int _cursorIndexOfVtmKey = CursorUtil.getColumnIndexOrThrow(_cursor, "VtmKey");
        final NewsItem _item = new NewsItem();
        _item.setNewsId(_cursor.isNull(_cursorIndexOfItemId) ? null : _cursor.getLong(_cursorIndexOfItemId));
        _item.setTitle(_cursor.isNull(_cursorIndexOfHeader) ? null : _cursor.getString(_cursorIndexOfHeader));
        _item.setText(_cursor.isNull(_cursorIndexOfBody) ? null : _cursor.getString(_cursorIndexOfBody));
        _item.date = DateConverter.toDate(_cursor.isNull(_cursorIndexOfCreateTime) ? null : _cursor.getLong(_cursorIndexOfCreateTime));
        _item.setRead(_cursor.getInt(_cursorIndexOfWasRead) != 0);
        _item.setLink(_cursor.isNull(_cursorIndexOfVtmKey) ? null : _cursor.getString(_cursorIndexOfVtmKey));
        return _item;
    }
}
