/*
 * Runs one page of a search, rejecting replies without a usable count and parsing the rest into
 * SearchParams with false passed to fromJson. After parsing, an empty first page is sent to
 * analytics under the request name.
 */
package com.evrevo.yell.remote;

import android.support.annotation.Nullable;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.AnalyticsTracker;
import com.evrevo.yell.model.SearchParams;

import org.json.JSONObject;

public class SearchTask extends FlaggedTask {

    private final boolean firstPage;

    public SearchTask(TaskCallback callback, ApiRequest request, boolean useCallback) {
        super(callback, request, useCallback);
        String skip = request.getParams().get("skip");
        // The skip parameter decides the first page: a value that is not digits or is below 1
        // counts as first, e.g. skip=0 is first while skip=20 is not.
        firstPage = !CommonUtils.isDigits(skip) || Integer.parseInt(skip) < 1;
    }

    @Override
    protected TaskError checkError(JSONObject json) {
        return errorResultOf(json);
    }

    protected void logEmptySearch(@Nullable SearchParams params) {
        // Only first pages count, so an empty later page of a non-empty search is not reported.
        if (firstPage && params != null && params.items.isEmpty()) {
            String name = getRequestName();
            if (!CommonUtils.isBlank(name)) {
                AnalyticsTracker.sendEvent(getContext(), "Empty search result", name);
            }
        }
    }

    @Override
    protected Object parseData(JSONObject json) {
        return validateResponse(json);
    }

    @Override
    protected void onDataLoaded(Object data) {
        logEmptySearch((SearchParams) data);
    }

    protected SearchParams validateResponse(JSONObject json) {
        return SearchParams.fromJson(json, false);
    }

}
