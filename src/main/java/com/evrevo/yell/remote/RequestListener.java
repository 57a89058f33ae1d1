/*
 * Callback that ApiLoaderTask subclasses take as their target, with error and success delivery
 * plus the context they run in.
 */
package com.evrevo.yell.remote;

import android.content.Context;

import com.evrevo.common.task.TaskError;

public interface RequestListener {

    /**
     * @param error : TaskError
     */
    void onRequestError(TaskError error);

    /**
     * @param result : Object
     */
    void onRequestSuccess(Object result);

    Context getHostContext();

}
