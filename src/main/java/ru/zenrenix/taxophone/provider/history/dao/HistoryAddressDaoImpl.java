package ru.zenrenix.taxophone.provider.history.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.database_provider.converters.DateConverter;
import ru.zenrenix.taxophone.provider.order.cache.OrderCacheItem;

public final class HistoryAddressDaoImpl implements HistoryAddressDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<OrderCacheItem> __insertionAdapterOfOrderCacheItem;

    private final EntityDeletionOrUpdateAdapter<OrderCacheItem> __deletionAdapterOfOrderCacheItem;

    private final SharedSQLiteStatement __preparedStmtOfUpdate;

    public HistoryAddressDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOrderCacheItem = new EntityInsertionAdapter<OrderCacheItem>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `HistoryAddresses` (`id`,`Title`,`Subtitle`,`Entrance`,`Lat`,`Lon`,`ObtainedFrom`,`Count`,`LastTripDate`,`Hash`,`Name`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OrderCacheItem value) {
                if (value.getServerId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getServerId());
                }
                if (value.getLabel() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getLabel());
                }
                if (value.getToAddress() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getToAddress());
                }
                if (value.getDetails() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDetails());
                }
                stmt.bindDouble(5, value.getLatitude2());
                stmt.bindDouble(6, value.getLongitude2());
                if (value.getTariffName() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getTariffName());
                }
                stmt.bindLong(8, value.getStatus());
                final Long _tmp = DateConverter.toTimestamp(value.getCreatedAt());
                if (_tmp == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindLong(9, _tmp);
                }
                if (value.getContentHash() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getContentHash());
                }
                if (value.getSortKey() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getSortKey());
                }
            }
        };
        this.__deletionAdapterOfOrderCacheItem = new EntityDeletionOrUpdateAdapter<OrderCacheItem>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `HistoryAddresses` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, OrderCacheItem value) {
                if (value.getServerId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getServerId());
                }
            }
        };
        this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE HistoryAddresses SET Title = ?, Subtitle = ?, Entrance = ?, Lat = ?, Lon = ?, ObtainedFrom = ?, Count = ?, LastTripDate = ?, Hash = ?, Name = ? WHERE id = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final OrderCacheItem item) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfOrderCacheItem.insert(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final OrderCacheItem item) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfOrderCacheItem.handle(item);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public int update(final String title, final String subtitle, final String entrance, final double lat,
                      final double lon, final String obtainedFrom, final int count, final Date lastTripDate,
                      final String hash, final String name, final Integer id) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
        int _argIndex = 1;
        if (title == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, title);
        }
        _argIndex = 2;
        if (subtitle == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, subtitle);
        }
        _argIndex = 3;
        if (entrance == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, entrance);
        }
        _argIndex = 4;
        _stmt.bindDouble(_argIndex, lat);
        _argIndex = 5;
        _stmt.bindDouble(_argIndex, lon);
        _argIndex = 6;
        if (obtainedFrom == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, obtainedFrom);
        }
        _argIndex = 7;
        _stmt.bindLong(_argIndex, count);
        _argIndex = 8;
        final Long _tmp = DateConverter.toTimestamp(lastTripDate);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, _tmp);
        }
        _argIndex = 9;
        if (hash == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, hash);
        }
        _argIndex = 10;
        if (name == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, name);
        }
        _argIndex = 11;
        if (id == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindLong(_argIndex, id);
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
    public List<OrderCacheItem> getFavorites() {
        final String _sql = "SELECT * FROM HistoryAddresses WHERE Name IS NOT NULL AND Name != ''";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return queryList(_statement);
    }

    @Override
    public List<OrderCacheItem> getHistory() {
        final String _sql = "SELECT * FROM HistoryAddresses WHERE Name IS NULL OR Name = ''";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return queryList(_statement);
    }

    @Override
    public OrderCacheItem findByContentHash(final String hash) {
        final String _sql = "SELECT * FROM HistoryAddresses WHERE Hash = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (hash == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, hash);
        }
        final List<OrderCacheItem> _list = queryList(_statement);
        return _list.isEmpty() ? null : _list.get(0);
    }

    private List<OrderCacheItem> queryList(final RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfFromAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "Title");
            final int _cursorIndexOfToAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "Subtitle");
            final int _cursorIndexOfDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "Entrance");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Lat");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "Lon");
            final int _cursorIndexOfTariffName = CursorUtil.getColumnIndexOrThrow(_cursor, "ObtainedFrom");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "Count");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "LastTripDate");
            final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
            final int _cursorIndexOfSortKey = CursorUtil.getColumnIndexOrThrow(_cursor, "Name");
            final List<OrderCacheItem> _result = new ArrayList<OrderCacheItem>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final OrderCacheItem _item = new OrderCacheItem();
                _item.setServerId(_cursor.isNull(_cursorIndexOfServerId) ? null : _cursor.getInt(_cursorIndexOfServerId));
                _item.setFromAddress(_cursor.isNull(_cursorIndexOfFromAddress) ? null : _cursor.getString(_cursorIndexOfFromAddress));
                _item.setToAddress(_cursor.isNull(_cursorIndexOfToAddress) ? null : _cursor.getString(_cursorIndexOfToAddress));
                _item.setDetails(_cursor.isNull(_cursorIndexOfDetails) ? null : _cursor.getString(_cursorIndexOfDetails));
                _item.setLatitude(_cursor.getDouble(_cursorIndexOfLatitude));
                _item.setLongitude(_cursor.getDouble(_cursorIndexOfLongitude));
                _item.setTariffName(_cursor.isNull(_cursorIndexOfTariffName) ? null : _cursor.getString(_cursorIndexOfTariffName));
                _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
                _item.setCreatedAt(DateConverter.toDate(_cursor.isNull(_cursorIndexOfCreatedAt) ? null : _cursor.getLong(_cursorIndexOfCreatedAt)));
                _item.setContentHash(_cursor.isNull(_cursorIndexOfContentHash) ? null : _cursor.getString(_cursorIndexOfContentHash));
                _item.setSortKey(_cursor.isNull(_cursorIndexOfSortKey) ? null : _cursor.getString(_cursorIndexOfSortKey));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
