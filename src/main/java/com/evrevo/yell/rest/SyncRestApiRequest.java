/*
 * Variant for requests shown with a modal progress dialog instead of the base loader view. The
 * dialog is shown after the base pre-execute step. Cancelling it, or dismissing it while the task
 * runs, cancels the task. Both the result and the error path close the dialog before handing over
 * to the base class.
 */
package com.evrevo.yell.rest;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.TaskError;

/**
 * Holds request driven by just asynctask with progress dialog shown
 */
public abstract class SyncRestApiRequest<T> extends RestApiRequest<T> {

    protected final ProgressDialog dialog;

    protected SyncRestApiRequest(ContentViewPopulator<T> processor, ViewGroup target, int progressMsgId) {
        // Never appends and turns off the base loader, since the dialog replaces it.
        super(processor, target, false, false);
        YellActivity app = Util.app(target);
        dialog = app.createDialog(true);
        dialog.setMessage(app.getString(progressMsgId));
    }

    @Override
    protected final void onPreExecute() {
        // The base step runs first so the view is tagged, or the task cancelled, before the dialog
        // appears.
        super.onPreExecute();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing while the task is still running and not yet cancelled requests
                // cancellation, so closing the dialog by any route ends the request.
                if (SyncRestApiRequest.this.getStatus() == AsyncTask.Status.RUNNING && !isCancelled()) {
                    SyncRestApiRequest.this.cancel(true);
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void fallback(TaskError errorMessage) {
        // The dialog is dismissed only if still showing, and this happens before the base class
        // renders the error or the result.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.fallback(errorMessage);
    }

    @Override
    protected void processResult(T result) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        super.processResult(result);
    }
}
