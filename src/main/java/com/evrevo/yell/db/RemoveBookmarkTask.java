/*
 * Deletes every bookmark row for one company id in the background and reports the outcome as a
 * string resource id, or null when cancelled, through the base class's dialog handling.
 */
package com.evrevo.yell.db;

import android.database.sqlite.SQLiteDatabase;

import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;

public class RemoveBookmarkTask extends AbstractBookmarkTask {
    public RemoveBookmarkTask(YellActivity ctx) {
        super(ctx);
    }

    @Override
    protected Integer doInBackground(final Long ... params) {
        Integer result = null;
        int msgId = R.string.bookmark_rmv_error;
        if (params == null || params.length < 1) {
            result = R.string.bookmark_rmv_error;
        } else if (isCancelled()) {
            result = null;
        } else {
            boolean cancelled = false;
            boolean removed = false;
            final SQLiteDatabase db = dao.getWritableDatabase();
            // The delete is committed only when at least one row matched; with no match the
            // transaction ends uncommitted and the remove-error message is returned.
            if (!isCancelled()) {
                final Long companyId = params[0];
                db.beginTransaction();
                int r = db.delete(Dao.T_BOOKMARKS, Dao.BOOKMARKS.COMPANY_ID + " = ?", new String[]{""+companyId});
                if (r > 0) {
                    db.setTransactionSuccessful();
                    removed = true;
                }
                db.endTransaction();
            } else {
                cancelled = true;
            }
            // The helper is closed whether or not the delete ran.
            dao.close();
            if (cancelled) {
                result = null;
            } else {
                result = (Integer) (removed? R.string.bookmark_removed : msgId);
            }
        }
        return result;
    }

    @Override
    protected void processResult(final Integer msgId) {
        super.processResult(msgId);
    }

}
