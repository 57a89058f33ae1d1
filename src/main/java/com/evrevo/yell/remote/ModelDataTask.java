/*
 * Loads a feed list: replies without a usable count fail with LOAD_ERROR, others are built by
 * FeedList.fromJson and delivered through whichever callback pair FlaggedTask's flag selects.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.FeedList;

import org.json.JSONObject;

public class ModelDataTask extends FlaggedTask {

    public ModelDataTask(TaskCallback callback, ApiRequest request, boolean useCallback) {
        super(callback, request, useCallback);
    }

    @Override
    protected TaskError checkError(JSONObject json) {
        return errorResultOf(json);
    }

    @Override
    protected Object parseData(JSONObject json) {
        return validateResponse(json);
    }

    protected FeedList validateResponse(JSONObject json) {
        return FeedList.fromJson(json);
    }

}
