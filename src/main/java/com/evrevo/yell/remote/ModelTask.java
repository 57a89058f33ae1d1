/*
 * Loads model categories into a CategoryList. A reply without a usable count fails with this
 * class's own LOAD_ERROR; otherwise ArrayUtils.fillList converts each item of the reply with
 * Category.fromJson.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Category;
import com.evrevo.yell.model.CategoryList;

import org.json.JSONObject;

public class ModelTask extends ApiLoaderTask {

    /**
     * The error this task reports when the count check fails, built from the load error string
     * resource rather than the shared TaskError.LOAD_ERROR.
     */
    public static final TaskError LOAD_ERROR = new TaskError(R.string.ru_yell_load_error);

    public ModelTask(RequestListener listener, ApiRequest request) {
        super(listener, request);
    }

    @Override
    protected TaskError checkError(JSONObject json) {
        return countError(json, LOAD_ERROR);
    }

    @Override
    protected Object parseData(JSONObject json) {
        return validateResponse(json);
    }

    protected CategoryList validateResponse(JSONObject json) {
        CategoryList modelCategories = new CategoryList();
        ArrayUtils.fillList(modelCategories.items, json,
                new Converter<JSONObject, Category>() {

            @Override
            public Category apply(JSONObject data) {
                return Category.fromJson(data);
            }

        });
        return modelCategories;
    }

}
