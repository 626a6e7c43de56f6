/*
 * Reference-counted wrapper around one shared SQLiteDatabase. A caller gets an instance() and uses
 * its delete, query, insert and replace calls, optionally between startTransaction and
 * endTransaction. It must then call close() once, because each instance holds one acquired
 * reference.
 */
package join.condi.audios;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import join.condi.audios.sdk.VKStorage;

/**
 * One use of the shared VKStorage database. Each instance() takes a reference on it and close()
 * gives that reference back, so threads closing after their own work never close it under
 * others. If the database was closed meanwhile (VKStorage.getFromPhone closes the helper's copy),
 * instance() opens it again through VKStorage.open(), which also creates the tables.
 */
public class SQLiteDatabaseFixed {

    /**
     * The shared handle. It is null before the first instance() call.
     */
    private static SQLiteDatabase database;
    /**
     * This use's handle. It counts one reference until close() releases it.
     */
    private final SQLiteDatabase db;

    private SQLiteDatabaseFixed(SQLiteDatabase db) {
        this.db = db;
    }

    public static synchronized SQLiteDatabaseFixed instance() {
        try {
            // On a null field this throws NullPointerException, and on a closed database
            // SQLiteDatabase throws IllegalStateException. Either case leads to reopening.
            database.acquireReference();
        } catch (Throwable e) {
            // Not opened yet, or already closed.
            database = VKStorage.getInstance().open();
            database.acquireReference();
        }
        return new SQLiteDatabaseFixed(database);
    }

    public int delete(String table) {
        return db.delete(table, null, null);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    /**
     * orderBy goes after ORDER BY as given, so it may end with LIMIT and OFFSET.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    public long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public long replace(String table, ContentValues values) {
        return db.replace(table, null, values);
    }

    /**
     * SQLite transactions belong to the calling thread, so startTransaction, endTransaction and
     * the calls between them have to run on one thread.
     */
    public void startTransaction() {
        db.beginTransaction();
    }

    /**
     * Commits: no caller marks the transaction successful itself.
     */
    public void endTransaction() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Rolls back a transaction this thread left open, then gives the reference back.
     */
    public void close() {
        // Without this step, a failure between startTransaction and endTransaction would leave the
        // thread's transaction open when the reference is released.
        if (db.inTransaction()) {
            db.endTransaction();
        }
        db.releaseReference();
    }
}
