/*
 * Routes a finished request to one of two method pairs on the same TaskCallback; logging,
 * validation and parsing from BaseApiTask stay unchanged.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;

/**
 * Lets callers choose per task between TaskCallback's onSuccess/onFailure and the base
 * onRequestSuccess/onRequestError.
 */
public abstract class FlaggedTask<T> extends BaseApiTask<TaskCallback, T> {

    /**
     * Fixed in the constructor, so one task never mixes the two delivery styles.
     */
    protected final boolean useCallback;

    protected FlaggedTask(TaskCallback callback, ApiRequest request, boolean useCallback) {
        super(callback, request);
        this.useCallback = useCallback;
    }

    @Override
    protected void deliverError(TaskError error, TaskCallback callback) {
        if (useCallback) {
            callback.onFailure(error);
        } else {
            super.deliverError(error, callback);
        }
    }

    @Override protected void onResult(T data, TaskCallback callback) {
        if (useCallback) {
            callback.onSuccess(data);
        } else {
            super.onResult(data, callback);
        }
    }

}
