/*
 * Checks whether a reminder was sent, and returns Boolean true only when the response's
 * "remind_sent" is true. A generic error is raised when hasKey(jsonResult, "remind_sent") holds.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;

import org.json.JSONObject;

public class ReminderCheckRequest extends ApiLoaderTask<Boolean> {

    /**
     * @param targetFragment : RequestListener
     * @param input          : ApiRequest
     */
    public ReminderCheckRequest(RequestListener targetFragment, ApiRequest input) {
        super(targetFragment, input);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        TaskError error = null;
        if (hasKey(jsonResult, "remind_sent")) {
            error = new TaskError(R.string.ru_yell_error);
        }
        return error;
    }

    @Override
    protected Boolean parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    /**
     * @param responseData : JSONObject
     * @return Boolean
     */
    protected Boolean validateResponse(JSONObject responseData) {
        // A null response or a missing "remind_sent" gives false, never null.
        return null != responseData && responseData.optBoolean("remind_sent");
    }

}
