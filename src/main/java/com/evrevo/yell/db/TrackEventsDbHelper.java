/*
 * Opens the track-events database at version 3 and creates its user_location table. Upgrading from
 * version 1 adds that table, and going from 2 to 3 drops the track_events table.
 */
package com.evrevo.yell.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TrackEventsDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ru_yell_track_events.db";
    private static final int DATABASE_VERSION = 3;

    public TrackEventsDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        createUserLocationTable(db);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // An upgrade from 1 to 3 only creates user_location; the drop below needs oldVersion to be
        // exactly 2.
        if (oldVersion == 1 && newVersion > 1) {
            createUserLocationTable(db);
        }
        if (oldVersion == 2 && newVersion == 3) {
            db.execSQL("DROP TABLE track_events");
        }
    }

    private static void createUserLocationTable(final SQLiteDatabase db) {
        // user_id may be NULL; time_stamp and time_zone are stored in seconds.
        db.execSQL("CREATE TABLE user_location ( _id INTEGER PRIMARY KEY, user_id INTEGER, lat REAL NOT NULL, lon REAL NOT NULL, time_stamp INTEGER NOT NULL, time_zone INTEGER NOT NULL)");
    }

}
