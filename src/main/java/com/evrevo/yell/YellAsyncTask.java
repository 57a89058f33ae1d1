/*
 * AsyncTask base that sends completion to fallback when setError was called during the task, to
 * processResult otherwise, and to fallback(null) on cancellation.
 */
package com.evrevo.yell;

import android.os.AsyncTask;

import com.evrevo.yell.model.TaskError;

public abstract class YellAsyncTask<P,R> extends AsyncTask<P,Integer,R> {
    private TaskError error;

    @Override
    protected final void onPostExecute(R result) {
        if (error != null) {
            fallback(error);
        }
        else {
            processResult(result);
        }
    }

    @Override
    protected void onCancelled() {
        fallback(null);
    }

    protected abstract void fallback(TaskError error);

    protected abstract void processResult(R result);

    protected final void setError(TaskError error) {
        this.error = error;
    }

    /**
     * True once execute has been called or the task was cancelled.
     */
    final public boolean isStarted() {
        return isCancelled() || getStatus() != Status.PENDING;
    }
}
