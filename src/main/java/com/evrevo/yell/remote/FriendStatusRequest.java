/*
 * Reads a friend status from the response into FriendStatus. Like BookmarkRequest, it sends every
 * error to the listener as this class's own ERROR_REQUEST, after logging any different error that
 * has text.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;

import org.json.JSONObject;

public class FriendStatusRequest extends ApiLoaderTask<FriendStatusRequest.FriendStatus> {

    /**
     * Its own instance, compared by identity in deliverError. It is a different object from
     * BookmarkRequest.ERROR_REQUEST.
     */
    public static final TaskError ERROR_REQUEST = new TaskError(R.string.ru_yell_error_request);

    public FriendStatusRequest(RequestListener targetFragment, ApiRequest input) {
        super(targetFragment, input);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        // A null response is always an error. Otherwise null (success) is returned when hasKey is
        // false for at least one of "friend" and "nonfriend". Only when both keys pass hasKey is
        // it an error.
        if (jsonResult != null && (!hasKey(jsonResult, "friend") || !hasKey(jsonResult, "nonfriend"))) {
            return null;
        } else {
            return ERROR_REQUEST;
        }
    }

    @Override
    protected void deliverError(TaskError taskError, RequestListener requestListener) {
        if (null != taskError) {
            // Errors from other sources are logged with their own message before being replaced by
            // ERROR_REQUEST.
            if (taskError != ERROR_REQUEST && !CommonUtils.isBlank(taskError.message)) {
                CommonUtils.logError(this, taskError.message);
            }
            super.deliverError(ERROR_REQUEST, requestListener);
        } else {
            super.deliverError(null, requestListener);
        }
    }

    @Override
    protected FriendStatus parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    /**
     * @param responseData : JSONObject
     * @return FriendStatus
     */
    protected FriendStatus validateResponse(JSONObject responseData) {
        // Checked in order: FRIEND when hasKey(responseData, "friend") is false, else UNKNOWN when
        // hasKey(responseData, "nonfriend") is true, else NON_FRIEND.
        return (!hasKey(responseData, "friend")) ? FriendStatus.FRIEND :
                ((hasKey(responseData, "nonfriend")) ? FriendStatus.UNKNOWN : FriendStatus.NON_FRIEND);
    }

    public static enum FriendStatus {FRIEND, NON_FRIEND, UNKNOWN}

}
