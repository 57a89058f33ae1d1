/*
 * Fetches a company and parses it with Company.fromJson. The reply fails with LOAD_ERROR whenever
 * NamedEntity.hasIdOrName returns true for it; otherwise the parsed Company goes to the listener.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.company.Company;

import org.json.JSONObject;

public class ValidationTask extends ApiLoaderTask {

    public ValidationTask(RequestListener listener, ApiRequest request) {
        super(listener, request);
    }

    @Override
    protected TaskError checkError(JSONObject json) {
        return NamedEntity.hasIdOrName(json) ? TaskError.LOAD_ERROR : null;
    }

    @Override
    protected Object parseData(JSONObject json) {
        return validateResponse(json);
    }

    protected Company validateResponse(JSONObject json) {
        return Company.fromJson(json);
    }

}
