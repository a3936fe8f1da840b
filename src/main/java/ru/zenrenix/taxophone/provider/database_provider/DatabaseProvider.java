/*
 * Lazily builds one Room database file named "Taxophone2" on the first getInstance call and
 * returns the same AppDatabase to every caller after that.
 */
package ru.zenrenix.taxophone.provider.database_provider;

import androidx.room.Room;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.database_provider.models.AppDatabase;

public class DatabaseProvider {

    private static DatabaseProvider instance;

    private AppDatabase database;

    private DatabaseProvider() {
        // MIGRATION_1_2 lets Room upgrade an existing version 1 file to the version 2 schema in
        // place instead of failing when it opens the file.
        database = Room.databaseBuilder(TaxophoneApplication.getContext(), AppDatabase.class, "Taxophone2")
                .addMigrations(AppDatabase.MIGRATION_1_2)
                .build();
    }

    public static DatabaseProvider getInstance() {
        if (instance == null) {
            synchronized (DatabaseProvider.class) {
                if (instance == null) {
                    instance = new DatabaseProvider();
                }
            }
        }

        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }
}
