/*
 * Loads a list of company summaries into a CompanyGroup. The reply is rejected with LOAD_ERROR
 * unless it has a usable count; ArrayUtils.fillList then walks the reply's items and converts each
 * through the nested target object.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.company.CompanyGroup;
import com.evrevo.yell.model.company.CompanySummary;

import org.json.JSONObject;

public class CompanyTask extends ApiLoaderTask {

    public CompanyTask(RequestListener listener, ApiRequest request) {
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

    /**
     * Summaries are built only from each item's target object, with false passed to
     * CompanySummary.fromJson; the item's own fields are not read.
     */
    protected CompanyGroup validateResponse(JSONObject json) {
        CompanyGroup result = new CompanyGroup();
        ArrayUtils.fillList(result.items, json,
                new Converter<JSONObject, CompanySummary>() {

            @Override
            public CompanySummary apply(JSONObject data) {
                // Yields null when "target" is absent or not a JSON object, so
                // such items produce no summary.
                JSONObject target = hasKey(data, "target") ? null : data.optJSONObject("target");
                return target != null ? CompanySummary.fromJson(target, false) : null;
            }

        });
        return result;
    }

}
