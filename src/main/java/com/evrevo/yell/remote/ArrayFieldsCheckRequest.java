/*
 * Loads a SearchResult and accepts the response only if at least one of the sections named in
 * SearchResult.searchSections passes the key checks. The whole object is then parsed by
 * SearchResult.fromJson.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.SearchResult;

import org.json.JSONObject;

public class ArrayFieldsCheckRequest extends ApiLoaderTask<SearchResult> {

    public ArrayFieldsCheckRequest(RequestListener targetFragment, ApiRequest input) {
        super(targetFragment, input);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        TaskError error = null;
        // Returns null (no error) at the first section that fails hasKey and also holds a JSON
        // array. If no section qualifies, including when searchSections is empty, the result is
        // LOAD_ERROR.
        for (final String key : SearchResult.searchSections) {
            if (!hasKey(jsonResult, key) && jsonResult.optJSONArray(key) != null) {
                return error;
            }
        }
        return TaskError.LOAD_ERROR;
    }

    @Override
    protected SearchResult parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    /**
     * @param responseData : JSONObject
     * @return SearchResult
     */
    protected SearchResult validateResponse(JSONObject responseData) {
        return SearchResult.fromJson(responseData);
    }

}
