/*
 * Base for tasks whose input is a typed value rather than an ApiRequest, with a RequestListener
 * kept as the task's referent. Delivery of both results and errors is skipped once the task is
 * cancelled or the referent has been released. The host context the base task asks for through
 * contextOf is read from that same listener.
 */
package com.evrevo.yell.remote;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evrevo.common.task.TaskError;

import java.util.concurrent.Executor;

/**
 * Task that runs fetchAndParse on its typed input rather than an ApiRequest. Results go to onRequestSuccess
 * and errors to onRequestError.
 */
abstract class ActivityTask<I, T> extends ApiTask {

    protected ActivityTask(RequestListener listener, I input) {
        super(listener, input);
    }

    /**
     * A null listener yields a null context, so a released referent gives no context instead of
     * failing.
     */
    protected Context getContextFrom(RequestListener listener) {
        return listener != null ? listener.getHostContext() : null;
    }

    @Override
    protected void onError(TaskError error) {
        if (!isCancelled()) {
            RequestListener listener = (RequestListener) getReferent();
            if (listener != null) {
                listener.onRequestError(error);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSuccess(Object result) {
        if (!isCancelled()) {
            RequestListener listener = (RequestListener) getReferent();
            if (listener != null) {
                listener.onRequestSuccess(result);
            }
        }
    }

    @NonNull
    @Override
    protected Executor getExecutor() {
        return THREAD_POOL;
    }

    @Override
    protected T doInBackground() {
        return (T) fetchAndParse(input);
    }

    @Override
    protected Context contextOf(Object ref) {
        return getContextFrom((RequestListener) ref);
    }

}
