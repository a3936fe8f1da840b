/*
 * Implements AppDatabase for Room. It creates, validates and clears the News and HistoryAddresses
 * tables and hands out one DAO of each kind. createOpenHelper installs a RoomOpenHelper delegate
 * whose hooks create the tables on a new database, drop them on destructive migration and compare
 * the live schema with the expected one when the database opens. Callbacks registered in
 * mCallbacks are notified from these hooks, and the DAOs are created lazily and cached in volatile
 * fields.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.provider.history.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.provider.history.dao.HistoryAddressDaoImpl;
import ru.zenrenix.taxophone.provider.news.dao.NewsDao;
import ru.zenrenix.taxophone.provider.news.dao.NewsDaoImpl;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Each field is written at most once under the instance lock and then read without locking;
     * volatile makes the constructed DAO visible to other threads.
     */
    private volatile NewsDao _newsDao;

    private volatile HistoryAddressDao _historyAddressDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 here is the schema version, the same number MIGRATION_1_2 upgrades to.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Used for destructive migration; only the two entity tables are dropped, and
                // callbacks are told after both are gone.
                _db.execSQL("DROP TABLE IF EXISTS `News`");
                _db.execSQL("DROP TABLE IF EXISTS `HistoryAddresses`");
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // In News only WasRead is declared NOT NULL; with AUTOINCREMENT, SQLite does not
                // reuse the ids of deleted rows.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `News` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `ItemId` INTEGER, `Header` TEXT, `Body` TEXT, `CreateTime` INTEGER, `WasRead` INTEGER NOT NULL, `VtmKey` TEXT)");
                // Lat, Lon and Count are NOT NULL, so every insert must supply them; Name, last in
                // the list, is the column MIGRATION_1_2 adds to older files.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `HistoryAddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `Title` TEXT, `Subtitle` TEXT, `Entrance` TEXT, `Lat` REAL NOT NULL, `Lon` REAL NOT NULL, `ObtainedFrom` TEXT, `Count` INTEGER NOT NULL, `LastTripDate` INTEGER, `Hash` TEXT, `Name` TEXT)");
                // The unique index rejects a second row with the same Hash, while SQLite lets any
                // number of rows have a NULL Hash.
                _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_HistoryAddresses_Hash` ON `HistoryAddresses` (`Hash`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE with a fixed id keeps a single row in room_master_table,
                // holding the same identity hash that is passed to RoomOpenHelper below.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '57e544b1e00c4f2e53338bc910ca61a8')");
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored first and then given to the invalidation tracker; only
                // after that do callbacks see the opened database.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int _size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The capacity of 7 equals the seven News columns; each Column gives the name,
                // type, a not-null flag and the primary-key position, so WasRead has true and id
                // has position 1, matching the CREATE TABLE.
                final HashMap<String, TableInfo.Column> _columnsNews = new HashMap<String, TableInfo.Column>(7);
                _columnsNews.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                _columnsNews.put("ItemId", new TableInfo.Column("ItemId", "INTEGER", false, 0, null, 1));
                _columnsNews.put("Header", new TableInfo.Column("Header", "TEXT", false, 0, null, 1));
                _columnsNews.put("Body", new TableInfo.Column("Body", "TEXT", false, 0, null, 1));
                _columnsNews.put("CreateTime", new TableInfo.Column("CreateTime", "INTEGER", false, 0, null, 1));
                _columnsNews.put("WasRead", new TableInfo.Column("WasRead", "INTEGER", true, 0, null, 1));
                _columnsNews.put("VtmKey", new TableInfo.Column("VtmKey", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysNews = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesNews = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoNews = new TableInfo("News", _columnsNews, _foreignKeysNews, _indicesNews);
                final TableInfo _existingNews = TableInfo.read(_db, "News");
                // TableInfo equality compares columns, foreign keys and indices; any difference,
                // such as a missing column or changed nullability, returns a failed result
                // carrying both the expected and the found description.
                if (!_infoNews.equals(_existingNews)) {
                    return new RoomOpenHelper.ValidationResult(false, "News(ru.zenrenix.taxophone.provider.news_provider.models.NewsItem).\n"
                            + " Expected:\n" + _infoNews + "\n"
                            + " Found:\n" + _existingNews);
                }
                final HashMap<String, TableInfo.Column> _columnsHistoryAddresses = new HashMap<String, TableInfo.Column>(11);
                _columnsHistoryAddresses.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
                _columnsHistoryAddresses.put("Title", new TableInfo.Column("Title", "TEXT", false, 0, null, 1));
                _columnsHistoryAddresses.put("Subtitle", new TableInfo.Column("Subtitle", "TEXT", false, 0, null, 1));
                _columnsHistoryAddresses.put("Entrance", new TableInfo.Column("Entrance", "TEXT", false, 0, null, 1));
                _columnsHistoryAddresses.put("Lat", new TableInfo.Column("Lat", "REAL", true, 0, null, 1));
                _columnsHistoryAddresses.put("Lon", new TableInfo.Column("Lon", "REAL", true, 0, null, 1));
                _columnsHistoryAddresses.put("ObtainedFrom", new TableInfo.Column("ObtainedFrom", "TEXT", false, 0, null, 1));
                _columnsHistoryAddresses.put("Count", new TableInfo.Column("Count", "INTEGER", true, 0, null, 1));
                _columnsHistoryAddresses.put("LastTripDate", new TableInfo.Column("LastTripDate", "INTEGER", false, 0, null, 1));
                _columnsHistoryAddresses.put("Hash", new TableInfo.Column("Hash", "TEXT", false, 0, null, 1));
                // After MIGRATION_1_2 runs on a version 1 file, Name exists as nullable TEXT and
                // this expected column matches; had the migration added it as NOT NULL, validation
                // would fail.
                _columnsHistoryAddresses.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysHistoryAddresses = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesHistoryAddresses = new HashSet<TableInfo.Index>(1);
                // The expected index must be unique and cover only Hash, as createAllTables
                // creates it.
                _indicesHistoryAddresses.add(new TableInfo.Index("index_HistoryAddresses_Hash", true, Arrays.asList("Hash")));
                final TableInfo _infoHistoryAddresses = new TableInfo("HistoryAddresses", _columnsHistoryAddresses, _foreignKeysHistoryAddresses, _indicesHistoryAddresses);
                final TableInfo _existingHistoryAddresses = TableInfo.read(_db, "HistoryAddresses");
                if (!_infoHistoryAddresses.equals(_existingHistoryAddresses)) {
                    return new RoomOpenHelper.ValidationResult(false, "HistoryAddresses(ru.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress).\n"
                            + " Expected:\n" + _infoHistoryAddresses + "\n"
                            + " Found:\n" + _existingHistoryAddresses);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Runs before any migration; this schema has no FTS tables, as the empty
                // shadow-table map in createInvalidationTracker shows.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "57e544b1e00c4f2e53338bc910ca61a8", "444f9ad2ce9f5722871686debb8b9dbb");
        // The helper reuses the database name and open-helper factory from Room's configuration,
        // and the callback above drives creation, upgrade and validation.
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        _sqliteConfigBuilder.name(configuration.name)
                .callback(_openCallback);
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only these two tables are observed for change notifications; the empty maps mean there
        // are no shadow tables or views to translate.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "News","HistoryAddresses");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, since the DatabaseProvider builder does not allow main-thread
        // queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so either both tables are emptied or
            // endTransaction rolls back and neither is; DELETE does not reset the AUTOINCREMENT
            // counters.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `News`");
            _db.execSQL("DELETE FROM `HistoryAddresses`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint copies the write-ahead log into the main file and runs even after a
            // failed delete; its cursor is closed at once because only the side effect is needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller already
            // holds an outer one.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public NewsDao getNewsDao() {
        // The unlocked check is the fast path once the DAO exists; the second check under the lock
        // makes concurrent first calls share one NewsDaoImpl.
        if (_newsDao != null) {
            return _newsDao;
        } else {
            synchronized(this) {
                if(_newsDao == null) {
                    _newsDao = new NewsDaoImpl(this);
                }
                return _newsDao;
            }
        }
    }

    @Override
    public HistoryAddressDao getOrderCacheDao() {
        // Same double-checked pattern as getNewsDao, guarded by the same lock.
        if (_historyAddressDao != null) {
            return _historyAddressDao;
        } else {
            synchronized(this) {
                if(_historyAddressDao == null) {
                    _historyAddressDao = new HistoryAddressDaoImpl(this);
                }
                return _historyAddressDao;
            }
        }
    }
}
