/*
 * Adds or removes a bookmark, with the operation read from the request's ApiMethod. ADD_BOOKMARK
 * counts as an add, and any other type goes down the remove path. The response body is checked
 * only for success. The returned value comes from the request type alone, and every error reaches
 * the listener as the single ERROR_REQUEST.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;

import org.json.JSONObject;

public class BookmarkRequest extends ApiLoaderTask<BookmarkRequest.BookmarkResult> {

    /**
     * A single instance, so deliverError can tell it apart from other errors by identity.
     */
    public static final TaskError ERROR_REQUEST = new TaskError(R.string.ru_yell_error_request);

    /**
     * @param targetFragment : RequestListener
     * @param input          : ApiRequest
     */
    public BookmarkRequest(RequestListener targetFragment, ApiRequest input) {
        super(targetFragment, input);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        final boolean success;
        if (ApiMethod.ADD_BOOKMARK == ((ApiRequest) input).getType()) {
            // An add succeeds only when "id" passes hasKey and is a positive long. A missing or
            // non-numeric id reads as 0 and fails.
            success = !hasKey(jsonResult, "id") && jsonResult.optLong("id") > 0L;
        } else {
            // A remove succeeds only when "removed" passes hasKey and is boolean true. A missing
            // key reads as false.
            success = !hasKey(jsonResult, "removed") && jsonResult.optBoolean("removed");
        }
        return success ? null : ERROR_REQUEST;
    }

    @Override
    protected void deliverError(TaskError taskError, RequestListener requestListener) {
        if (null != taskError) {
            // Errors from other sources are logged with their own text before being replaced, so
            // that detail stays in the log while the user sees one generic message.
            if (taskError != ERROR_REQUEST && !CommonUtils.isBlank(taskError.message)) {
                CommonUtils.logError(this, taskError.message);
            }
            super.deliverError(ERROR_REQUEST, requestListener);
        } else {
            super.deliverError(null, requestListener);
        }
    }

    @Override
    protected BookmarkResult parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    /**
     * @param responseData : JSONObject
     * @return BookmarkResult
     */
    protected BookmarkResult validateResponse(JSONObject responseData) {
        // The response body is not read here, and checkError has already confirmed success.
        return ApiMethod.ADD_BOOKMARK == ((ApiRequest) input).getType() ? BookmarkResult.ADDED : BookmarkResult.REMOVED;
    }

    public enum BookmarkResult {ADDED, REMOVED}

}
