/*
 * Adds a bookmark row for one company id in the background unless that company is already
 * bookmarked, and returns the string resource id of the message to show, or null when cancelled.
 */
package com.evrevo.yell.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;

public class AddBookmarkTask extends AbstractBookmarkTask {
    public AddBookmarkTask(YellActivity ctx) {
        super(ctx);
    }

    @Override
    protected Integer doInBackground(final Long ... params) {
        Integer result;
        // A missing or null id, or one below 1, gets the add-error message without the database
        // being opened.
        if (params == null || params.length < 1 || params[0] == null || params[0] < 1) {
            result = R.string.bookmark_add_error;
        } else if (isCancelled()) {
            result = null;
        } else {
            boolean cancelled = false;
            boolean added = false;
            final SQLiteDatabase db = dao.getWritableDatabase();
            // Cancellation is checked again after opening and before the insert, so a cancelled
            // task writes nothing and returns null.
            if (!isCancelled()) {
                final Long companyId = params[0];
                Cursor cursor = db.rawQuery("SELECT ID FROM BOOKMARKS WHERE COMPANY_ID = ?", new String[] {""+companyId});
                final boolean exists = cursor.getCount() > 0;
                cursor.close();
                if (exists) {
                    // This early return bypasses the close further down, so the helper is closed
                    // here too.
                    dao.close();
                    return R.string.bookmark_exists;
                } else {
                    if (!isCancelled()) {
                        db.beginTransaction();

                        final ContentValues cv = new ContentValues();
                        // A null ID lets SQLite assign the INTEGER PRIMARY KEY; insert returns the
                        // new row id or -1, so only a positive id commits.
                        cv.put(Dao.BOOKMARKS.ID, (Integer)null);
                        cv.put(Dao.BOOKMARKS.COMPANY_ID, companyId);
                        if (db.insert(Dao.T_BOOKMARKS, null, cv) > 0) {
                            db.setTransactionSuccessful();
                            added = true;
                        }
                        db.endTransaction();
                    } else {
                        cancelled = true;
                    }
                }
            } else {
                cancelled = true;
            }
            dao.close();
            result = cancelled? null : (Integer) (added? R.string.bookmark_added : R.string.bookmark_add_error);
        }
        return result;

    }

}
