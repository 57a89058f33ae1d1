/*
 * Base for background bookmark tasks that take a company id: a wait dialog is shown before the
 * work starts and dismissed on a result or an error, and the message to show is then put up
 * through the dialog's owning YellActivity.
 */
package com.evrevo.yell.db;

import android.app.ProgressDialog;

import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.YellAsyncTask;
import com.evrevo.yell.model.TaskError;

public abstract class AbstractBookmarkTask extends YellAsyncTask<Long, Integer> {
    protected final Dao dao;
    private final ProgressDialog dialog;

    public AbstractBookmarkTask(YellActivity ctx) {
        dao = ctx.getDao();
        dialog = ctx.createDialog(false);
        dialog.setMessage(ctx.getString(R.string.wait_for_a_bit));
    }

    @Override
    protected void onPreExecute() {
        dialog.show();
    }

    @Override
    protected final void fallback(final TaskError error) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // A positive stringId wins over the raw message; a null error or a null message only
        // dismisses the dialog.
        if (error != null) {
            String errMsg = error.stringId > 0? dialog.getContext().getString(error.stringId) : error.message;
            if (errMsg != null) {
                showMessage(errMsg);
            }
        }
    }

    @Override
    protected void processResult(final Integer msgId) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // Subclasses return null when cancelled, which only dismisses the dialog.
        if (msgId != null) {
            showMessage(dialog.getContext().getString(msgId));
        }
    }

    private void showMessage(String msg) {
        ((YellActivity)dialog.getOwnerActivity()).createMessage(msg, true).show();
    }

}
