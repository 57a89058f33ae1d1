/*
 * Opens the app's SQLite database and creates its single bookmarks table on first use; the nested
 * constants name that table's columns for the tasks that query it.
 */
package com.evrevo.yell.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Dao extends SQLiteOpenHelper {
    public static class BOOKMARKS {
        public static final String ID = "ID";
        public static final String COMPANY_ID = "COMPANY_ID";
    }

    public static final String T_BOOKMARKS = "BOOKMARKS";

    protected static final int VERSION = 1;
    protected static final String DB_NAME = "com_evrevo_yell.db";

    /**
     * At VERSION 1 with an empty onUpgrade, raising VERSION would leave the existing table as it
     * is.
     */
    public Dao(final Context ctx) {
        super(ctx, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE " + T_BOOKMARKS + " ( "
                + BOOKMARKS.ID + " INTEGER PRIMARY KEY,  "
                + BOOKMARKS.COMPANY_ID + " INTEGER NOT NULL,  "
                + "TITLE TEXT NOT NULL" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }

}
