package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.StoryList;

import org.json.JSONObject;

/**
 * The response is rejected with LOAD_ERROR when StoryList.hasList holds ("list" absent or JSON
 * null). Otherwise it is parsed into a StoryList.
 */
public class ModelResponseTask extends FlaggedTask {
    public ModelResponseTask(TaskCallback listener, ApiRequest request, boolean persist) {
        super(listener, request, persist);
    }

    protected StoryList validateResponse(JSONObject json) {
        return StoryList.fromJson(json);
    }

    @Override
    protected TaskError checkError(JSONObject json) {
        return StoryList.hasList(json) ? TaskError.LOAD_ERROR : null;
    }

    @Override
    protected Object parseData(JSONObject json) {
        return validateResponse(json);
    }
}
