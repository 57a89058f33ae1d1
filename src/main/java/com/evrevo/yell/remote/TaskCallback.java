/*
 * Adds onSuccess and onFailure, which FlaggedTask calls instead of the RequestListener methods
 * when its flag is set.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;

public interface TaskCallback extends RequestListener {

    void onSuccess(Object data);

    void onFailure(TaskError error);

}
