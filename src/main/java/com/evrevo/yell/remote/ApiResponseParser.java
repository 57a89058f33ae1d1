package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.Story;

import org.json.JSONObject;

/**
 * Turns an API response into a Story. A response without an "id" key is reported as a load error.
 */
public class ApiResponseParser extends ApiLoaderTask {

    public ApiResponseParser(RequestListener listener, ApiRequest request) {
        super(listener, request);
    }

    /**
     * A null return means no error, so parseData then runs.
     */
    @Override protected TaskError checkError(JSONObject json) {
        return hasKey(json, "id") ? TaskError.LOAD_ERROR : null;
    }

    @Override protected Object parseData(JSONObject json) {
        return validateResponse(json);
    }

    protected Story validateResponse(JSONObject json) {
        return Story.fromJson(json, true);
    }
}
