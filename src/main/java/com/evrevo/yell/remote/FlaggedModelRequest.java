/*
 * Loads a ReviewDraft. Error detection is delegated to ReviewDraft.validateReview. The flag fixed
 * at construction is passed unchanged to ReviewDraft.fromJson, so one task instance always parses
 * with the same flag.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.ReviewDraft;

import org.json.JSONObject;

public class FlaggedModelRequest extends ApiLoaderTask<ReviewDraft> {

    /**
     * Final and set only in the constructor, so it cannot change between construction and parsing.
     */
    private final boolean flag;

    public FlaggedModelRequest(RequestListener targetFragment, ApiRequest input, boolean flag) {
        super(targetFragment, input);
        this.flag = flag;
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        return ReviewDraft.validateReview(jsonResult);
    }

    @Override
    protected ReviewDraft parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    /**
     * @param responseData : JSONObject
     * @return ReviewDraft
     */
    protected ReviewDraft validateResponse(JSONObject responseData) {
        return ReviewDraft.fromJson(responseData, flag);
    }

}
