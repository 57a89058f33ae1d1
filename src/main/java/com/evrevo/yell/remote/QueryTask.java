package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.SearchSuggestions;

import org.json.JSONObject;

/**
 * Loads search suggestions. A response is accepted or rejected by the shared "count" rule.
 */
public class QueryTask extends ApiLoaderTask {

    public QueryTask(RequestListener listener, ApiRequest request) {
        super(listener, request);
    }

    @Override
    protected TaskError checkError(JSONObject json) {
        return errorResultOf(json);
    }

    @Override
    protected Object parseData(JSONObject json) {
        return validateResponse(json);
    }

    protected SearchSuggestions validateResponse(JSONObject json) {
        return SearchSuggestions.fromJson(json);
    }

}
