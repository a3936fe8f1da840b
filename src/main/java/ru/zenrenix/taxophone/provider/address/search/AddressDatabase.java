/*
 * Keeps one local address database file in the app's files directory, copying it from the bundled
 * raw resource when the file is missing or its length differs from the resource, and runs raw SQL
 * against it. The first getInstance call builds the helper, and its constructor runs the copy
 * check before any query can happen. Copy errors are logged and swallowed, so later queries open
 * whatever file is present. query opens the file read-write on first use and reopens it if it was
 * closed.
 */
package ru.zenrenix.taxophone.provider.address.search;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.log.AppLogger;

public class AddressDatabase extends SQLiteOpenHelper {
    private File dbFile;
    private SQLiteDatabase database;
    private static AddressDatabase dbInstance;


    /**
     * Runs the copy check inside the constructor, so the file is in place once getInstance
     * returns.
     */
    private AddressDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory,
                            int version) {
        super(context, name, factory, version);
        prepareDatabase();
    }


    /**
     * The context only matters on the first call; later calls return the existing instance
     * whatever context is passed. The helper gets no database name, and queries go to dbFile,
     * which query opens directly.
     */
    public static AddressDatabase getInstance(Context context){
        if (dbInstance == null){
            dbInstance = new AddressDatabase(context, null, null, 1);
        }
        return dbInstance;
    }


    private void prepareDatabase() {
        try {
            dbFile = new File(TaxophoneApplication.getInstance().getFilesDir(), "addresses.db");
            // The file is replaced whenever its length differs from the resource, so a changed
            // bundled database is copied over the old one.
            if (needsCopy(dbFile)) {
                copyFromRaw();
            }
        } catch (Exception e){
            AppLogger.getInstance().logException(e);
            AppLogger.getInstance().logMessage(getClass(), "не удается скопировать базу данных");
        }
    }


    private boolean needsCopy(File db) throws IOException{
        return !db.exists() || !isSameSize(db);
    }


    /**
     * Overwrites dbFile with the raw resource in 1024-byte chunks.
     */
    private void copyFromRaw() throws IOException {
        InputStream input = TaxophoneApplication.getInstance().getResources().openRawResource(R.raw.addresses);
        OutputStream output = new FileOutputStream(dbFile.getAbsolutePath());

        byte[] buffer = new byte[1024];
        int readed;
        // The loop ends when read returns -1 at the end of the stream.
        while ((readed = input.read(buffer)) > 0){
            output.write(buffer, 0, readed);
        }

        output.flush();
        output.close();

        input.close();
    }


    // compares the copied file with the size of the bundled raw resource
    private boolean isSameSize(File db) throws IOException{
        InputStream input = TaxophoneApplication.getInstance().getResources().openRawResource(R.raw.addresses);
        return db.length() == input.available();
    }


    /**
     * No schema is created here; the tables come from the copied file.
     */
    @Override
    public void onCreate(SQLiteDatabase arg0) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {

    }


    public Cursor query(String sql, String[] selectionArgs){
        AppLogger.getInstance().logMessage(getClass(), "Запрос к базе данных: " + sql);

        if (selectionArgs != null){
            AppLogger.getInstance().logMessage(getClass(), "Параметры: " + Arrays.toString(selectionArgs));
        }

        TaxophoneApplication.getInstance().getFilesDir();
        // Opens lazily and reopens if an earlier handle was closed.
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
        }

        // The caller owns the returned cursor and must close it.
        return database.rawQuery(sql, selectionArgs);
    }
}
