/*
 * Keeps a SQLite table of document paths, each stamped with the time it was last added, so that
 * recent documents can be listed newest first, looked up by path, or removed. The path column is
 * UNIQUE and addItem inserts with replace-on-conflict, so adding a known path again gives it a new
 * row with a fresh time. Each public query method opens the database through the helper, does its
 * read or write, and closes it before returning. RecentDocument wraps one cursor row and relies on
 * the column order id, path, date that the contract's projection defines.
 */
package cz.brivimex.latexeditor.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.Date;

/**
 * Database for recent documents
 * One table with just path and date stamp.
 */
public class RecentDocumentsDatabase extends SQLiteOpenHelper {
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    public static final class RecentDocumentContract {
        /**
         * Table contents
         * 1. Identification number. Primary Key.
         * 2. Path to a document.
         * 3. Date stamp.
         */
        public static abstract class RecentDocumentColumns implements BaseColumns {
            public static final String TABLE_NAME = "recent_documents";
            public static final String COLUMN_NAME_PATH = "path";
            public static final String COLUMN_NAME_DATE = "date";
            /**
             * The order here is the order factory reads by index (0 id, 1 path, 2 date), and both
             * queries use this array as their projection.
             */
            private static final String[] columns = {_ID, COLUMN_NAME_PATH, COLUMN_NAME_DATE};
        }
    }

    /**
     * A helper class for RecentDocument database item
     */
    public static class RecentDocument {
        long id;
        String path;
        Date   dateTime;

        /**
         * dateTime is taken as milliseconds since the epoch, which is what addItem stores.
         */
        public RecentDocument(long id, String path, long dateTime) {
            this.id = id;
            this.path = path;
            this.dateTime = new Date(dateTime);
        }

        /**
         * The caller must have placed the cursor first, usually with moveToFirst. Once the cursor
         * is past the last row, or the result is empty, this returns null, and getRecentDocuments
         * uses that null to end its loop.
         */
        public static RecentDocument factory(Cursor c) {
            return c.isAfterLast()
                    ? null
                    : new RecentDocument(c.getLong(0), c.getString(1), c.getLong(2));
        }

        public String getPath() {
            return path;
        }
    }

    // If you change the database scheme, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "RecentDocuments.db";

    /**
     * The column default is an SQL timestamp, but addItem always supplies the current time in
     * milliseconds, so rows written here hold numbers and sort by time under DESC.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + RecentDocumentContract.RecentDocumentColumns.TABLE_NAME + " (" +
                    RecentDocumentContract.RecentDocumentColumns._ID + " INTEGER PRIMARY KEY," +
                    RecentDocumentContract.RecentDocumentColumns.COLUMN_NAME_PATH
                    + TEXT_TYPE + " UNIQUE" + COMMA_SEP +
                    RecentDocumentContract.RecentDocumentColumns.COLUMN_NAME_DATE
                    + INTEGER_TYPE + " DEFAULT CURRENT_TIMESTAMP" +
                    " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + RecentDocumentContract.RecentDocumentColumns.TABLE_NAME;

    public RecentDocumentsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The array always has exactly amount slots and the query is limited to amount rows. With
     * fewer rows the tail stays null: amount 5 with 2 stored paths gives two documents followed by
     * three nulls, so callers must stop at the first null.
     */
    public RecentDocument[] getRecentDocuments(int amount) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(
                RecentDocumentContract.RecentDocumentColumns.TABLE_NAME,
                RecentDocumentContract.RecentDocumentColumns.columns,
                null, null, null, null,
                RecentDocumentContract.RecentDocumentColumns.COLUMN_NAME_DATE + " DESC",
                "" +amount
                );
        c.moveToFirst();
        int i = 0;
        RecentDocument[] documents = new RecentDocument[amount];
        RecentDocument d;
        while((d=RecentDocument.factory(c))!=null) {
            documents[i++] = d;
            c.moveToNext();
        }
        c.close();
        db.close();
        return documents;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Any version change drops the table and builds it again, so every recent entry is lost.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * A downgrade takes the same drop-and-recreate path as an upgrade.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * If the path already exists, the UNIQUE conflict makes SQLite delete the old row and insert a
     * new one. The path then gets a new id and the current time, which moves it to the top of
     * getRecentDocuments. The result is the new row id, or -1 if the insert fails.
     */
    public long addItem(String path) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(RecentDocumentContract.RecentDocumentColumns.COLUMN_NAME_PATH, path);
        values.put(RecentDocumentContract.RecentDocumentColumns.COLUMN_NAME_DATE, (new Date()).getTime());
        long result = db.insertWithOnConflict(
                RecentDocumentContract.RecentDocumentColumns.TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return result;
    }

    /**
     * Returns null when no row has this path, because factory sees an empty cursor.
     */
    public RecentDocument getItem(String path) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(
                RecentDocumentsDatabase.RecentDocumentContract.RecentDocumentColumns.TABLE_NAME,
                RecentDocumentsDatabase.RecentDocumentContract.RecentDocumentColumns.columns,
                RecentDocumentsDatabase.RecentDocumentContract.RecentDocumentColumns.COLUMN_NAME_PATH + " = " + " ?",
                new String[]{path},
                null, null, null);
        c.moveToFirst();
        RecentDocument d = RecentDocument.factory(c);
        c.close();
        db.close();
        return d;
    }

    /**
     * Deleting a path that is not stored changes nothing.
     */
    public void remove(String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(RecentDocumentContract.RecentDocumentColumns.TABLE_NAME,
                RecentDocumentContract.RecentDocumentColumns.COLUMN_NAME_PATH + " = ?",
                new String[] {path});
        db.close();
    }
}
