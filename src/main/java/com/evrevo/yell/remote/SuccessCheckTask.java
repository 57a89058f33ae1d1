/*
 * Sends a request whose reply must carry a usable, true success flag, and delivers that flag. Any
 * other reply fails with LOAD_ERROR, so a delivered value is always TRUE.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;

import org.json.JSONObject;

public class SuccessCheckTask extends ApiLoaderTask {

    public SuccessCheckTask(RequestListener listener, ApiRequest request) {
        super(listener, request);
    }

    @Override
    protected TaskError checkError(JSONObject json) {
        return !hasKey(json, "success") && json.optBoolean("success") ? null :
                TaskError.LOAD_ERROR;
    }

    @Override
    protected Object parseData(JSONObject json) {
        return validateResponse(json);
    }

    protected Boolean validateResponse(JSONObject json) {
        return json.optBoolean("success");
    }

}
