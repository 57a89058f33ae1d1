/*
 * Accepts only a reply whose success flag is usable and true, then pairs that flag with the
 * message string read through ArrayUtils.getString.
 */
package com.evrevo.yell.remote;

import android.support.v4.util.Pair;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.task.TaskError;

import org.json.JSONObject;

public class SuccessMessageTask extends ApiLoaderTask {

    public SuccessMessageTask(RequestListener listener, ApiRequest request) {
        super(listener, request);
    }

    @Override
    protected TaskError checkError(JSONObject json) {
        return !hasKey(json, "success") && json.optBoolean("success") ? null : TaskError.LOAD_ERROR;
    }

    @Override
    protected Object parseData(JSONObject json) {
        return validateResponse(json);
    }

    protected SuccessMessagePair validateResponse(JSONObject json) {
        return new SuccessMessagePair(json.optBoolean("success"),
                                      ArrayUtils.getString(json, "message", true));
    }

    /**
     * Named pair of success flag and message; the flag is always true here because checkError
     * rejects every other reply before parsing.
     */
    public static class SuccessMessagePair extends Pair<Boolean, String> {

        SuccessMessagePair(Boolean success, String message) {
            super(success, message);
        }

    }

}
