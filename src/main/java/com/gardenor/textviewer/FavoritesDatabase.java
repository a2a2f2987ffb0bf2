/*
 * Stores favorite files and their bookmark values in SQLite tables named in TABLE_NAMES; each row
 * has _id, play_order, file_name and bookmark. Private methods take a table index that selects
 * both the table and its DataSetObservable, which doubles as the lock for every change; the public
 * methods all use table 0. Each insert appends at the end of play_order. Deletes that remove rows
 * renumber play_order back to 0..n-1 and notify the observer, so cursors from queryRows, wrapped
 * in ObservingCursor, can follow changes. The constructor opens a writable database and prunes
 * rows whose files have disappeared.
 */
package com.gardenor.textviewer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.sqlite.SQLiteDatabase;
import com.gardenor.device.Environment;
import android.os.Handler;

import java.io.File;

/** Favorites. */
public class FavoritesDatabase {
    /** Names of the favorite tables. */
    static String[] TABLE_NAMES = {
        "favorites0"
    };
    
    /** Observers for each table. */
    static DataSetObservable[] observers = new DataSetObservable[TABLE_NAMES.length];
    
    static {
        // Static, so every instance shares one observer and one lock per table.
        for (int i = 0; i < observers.length; ++i) {
            observers[i] = new DataSetObservable();
        }
    }
    
    // DB communication handler.
    
    /** Refresh handler. */
    private Handler refreshHandler = new RefreshHandler(this);
    
    // Database and column names.
    
    /** Name given to this instance. */
    private String databaseName;
    
    /** Database helper. */
    private FavoritesDbHelper dbHelper;
    
    /** Database access. */
    private SQLiteDatabase database;

    /** Order column name. */
    private static final String[] ORDER_COLUMN = { "play_order" };
    
    // Constructors.
    
    public FavoritesDatabase(Context context) {
        // The instance name defaults to the context's toString().
        this(context, context.toString());
    }

    public FavoritesDatabase(Context context, String name) {
        databaseName = name;
        dbHelper = new FavoritesDbHelper(context);
        database = dbHelper.getWritableDatabase();
        // Runs after the database is opened, since pruning queries it.
        pruneAll();
    }

    // Private methods.

    /** Delete by ID. */
    private int deleteById(int table, long id) {
        // An id of -1 gives a null where clause, which deletes every row. Renumbering and
        // notifying happen even when nothing was deleted.
        synchronized (observers[table]) {
            String whereClause = id == -1 ? null : "_id" + "=" + id;
            int count = database.delete(TABLE_NAMES[table], whereClause, null);
            renumberPlayOrder(table);
            notifyObservers(table);
            return count;
        }
    }

    /** Delete by file name. */
    private int deleteByFileName(int table, String name) {
        synchronized (observers[table]) {
            // LIKE with a bound argument, so % and _ in the name act as wildcards. A null name is
            // bound as the text "null".
            String whereClause = "file_name" + " LIKE ?";
            int count = database.delete(TABLE_NAMES[table], whereClause,
                    new String[] { String.valueOf(name) });
            if (count != 0) {
                renumberPlayOrder(table);
                notifyObservers(table);
            }
            return count;
        }
    }

    /**
     * Rows come back ordered by play_order; the caller owns the returned cursor and must close it.
     */
    private Cursor queryRows(int table, String[] projection,
            String whereClause) {
        synchronized (observers[table]) {
            Cursor c = database.query(TABLE_NAMES[table], projection,
                    whereClause, null, null, null, "play_order");
            return new ObservingCursor(c, table);
        }
    }

    private long insertRow(int table, String path, float bookmark) {
        synchronized (observers[table]) {
            ContentValues values = new ContentValues();

            // The new row takes the current row count as its play_order, which puts it last: with
            // orders 0, 1, 2 it gets 3. This works only while the orders stay dense, which the
            // renumbering after deletes maintains.
            values.put("play_order", getSize(table));
            values.put("file_name", path);
            values.put("bookmark", bookmark);

            // insert returns the new row id, or -1 on failure; observers are notified either way.
            long result = database.insert(TABLE_NAMES[table], null, values);
            notifyObservers(table);
            return result;
        }
    }

    private long insertBookmark(int table, String filename, float bookmark) {
        return insertRow(table, filename, bookmark);
    }

    private static void notifyObservers(int table) {
        observers[table].notifyChanged();
    }

    /**
     * Deletes rows whose file is missing, unless that file's storage looks unmounted. Paths under
     * /sdcard/sd/ depend on the SD card state and other /sdcard/ paths depend on the NAND state;
     * paths elsewhere are deleted whenever the file is missing. Renumbering and notifying happen
     * once, after the scan, and only if a row was removed.
     */
    private void removeMissingFiles(int table) {
        boolean removedAny = false;
        synchronized (observers[table]) {
            Cursor cursor = database.query(TABLE_NAMES[table], FAVORITE_COLUMNS,
                    null, null, null, null, "play_order");
            // On an empty table isAfterLast is already true, so the loop is skipped.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // Column 2 is file_name and column 0 is _id, following the order of
                // FAVORITE_COLUMNS.
                String fileName = cursor.getString(2);
                String sdcardState = Environment.getStorageState(Environment
                        .getSdcardStorageDirectory().getPath());
                String nandState = Environment.getStorageState(Environment
                        .getNandStorageDirectory().getPath());
                boolean onUnmountedNand = fileName.startsWith(
                        "/sdcard/")
                        && !fileName.startsWith("/sdcard/sd/")
                        && !nandState.equals(Environment.MEDIA_MOUNTED);
                boolean onUnmountedSdcard = fileName.startsWith(
                        "/sdcard/sd/") && !sdcardState.equals(Environment.MEDIA_MOUNTED);
                boolean mediaRemoved = onUnmountedNand || onUnmountedSdcard;

                File file = new File(fileName);
                if (!file.exists() && !mediaRemoved) {
                    long rowId = cursor.getLong(0);
                    String whereClause = "_id" + "=" + rowId;
                    database.delete(TABLE_NAMES[table], whereClause, null);
                    removedAny = true;
                }
                cursor.moveToNext();
            }
            cursor.close();

            if (removedAny) {
                renumberPlayOrder(table);
                notifyObservers(table);
            }
        }
    }

    /**
     * Rewrites each row's play_order to its position in play_order order and returns how many rows
     * changed. Orders 0, 2, 3 become 0, 1, 2 with two updates. Every caller invokes it while
     * holding the table's lock.
     */
    private int renumberPlayOrder(int table) {
        Cursor c = database.query(TABLE_NAMES[table], ORDER_COLUMN, null, null, null,
                null, "play_order");
        c.moveToFirst();

        ContentValues values = new ContentValues();
        int changed = 0;

        while (!c.isAfterLast()) {
            int oldOrder = c.getInt(0);
            int newOrder = c.getPosition();

            if (oldOrder != newOrder) {
                values.put("play_order", newOrder);
                database.update(TABLE_NAMES[table], values, "play_order" + "=" + oldOrder, null);
                changed++;
            }
            c.moveToNext();
        }

        c.close();

        return changed;
    }

    /**
     * Returns the table's row count through count(*).
     */
    private int getSize(int table) {
        String[] columns = { "count(*)" };

        Cursor c = database.query(TABLE_NAMES[table], columns, null, null, null,
                null, null);
        c.moveToFirst();
        int result = c.getInt(0);
        c.close();

        return result;
    }

    // Public methods.

    /** Remove from favorites. */
    public int removeFavorite(long id) {
        return deleteById(0, id);
    }

    /** Add bookmark. */
    public long addBookmark(String name, float bookmark) {
        return insertBookmark(0, name, bookmark);
    }

    public Cursor queryFavorites(String[] projection, String whereClause) {
        return queryRows(0, projection, whereClause);
    }

    /** Close the database. */
    public void close() {
        database.close();
        dbHelper.close();
    }

    /** Delete by file name. */
    public int removeByFileName(String fileName) {
        return deleteByFileName(0, fileName);
    }

    /** Send empty message to handler. */
    public void requestRefresh() {
        // Sends message 0 to the RefreshHandler built on this instance.
        refreshHandler.sendEmptyMessage(0);
    }

    /** Remove missing files from database. */
    public void pruneAll() {
        for (int i = 0; i < TABLE_NAMES.length; i++) {
            removeMissingFiles(i);
        }
        
    }

    // Constants.
    
    /** Constants for columns. */
    public static final String[] FAVORITE_COLUMNS = {
        "_id",
        "play_order",
        "file_name",
        "bookmark"
    };
}
