/*
 * Loads a single Review, rejecting the response with LOAD_ERROR when hasKey(jsonResult, "id")
 * holds. Otherwise it parses through Review.fromJsonDefault with its flag set to true.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.Review;

import org.json.JSONObject;

public class CommentIdRequest extends ApiLoaderTask<Review> {

    /**
     * @param targetFragment : RequestListener
     * @param input          : ApiRequest
     */
    public CommentIdRequest(RequestListener targetFragment, ApiRequest input) {
        super(targetFragment, input);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        return hasKey(jsonResult, "id") ? TaskError.LOAD_ERROR : null;
    }

    @Override
    protected Review parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    /**
     * @param responseData : JSONObject
     * @return Review
     */
    protected Review validateResponse(JSONObject responseData) {
        return Review.fromJsonDefault(responseData, true);
    }

}
