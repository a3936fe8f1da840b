/*
 * Declares the Room database with its two DAOs and the single migration from schema version 1 to
 * 2.
 */
package ru.zenrenix.taxophone.provider.database_provider.models;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import ru.zenrenix.taxophone.provider.history.dao.HistoryAddressDao;
import ru.zenrenix.taxophone.provider.news.dao.NewsDao;

public abstract class AppDatabase extends RoomDatabase {

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Name is added as nullable TEXT, which matches the Name column that schema validation
            // expects after the upgrade.
            database.execSQL("ALTER TABLE HistoryAddresses ADD COLUMN Name TEXT");
        }
    };

    public abstract NewsDao getNewsDao();

    public abstract HistoryAddressDao getOrderCacheDao();
}
