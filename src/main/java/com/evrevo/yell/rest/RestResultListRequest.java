/*
 * List variant of RestApiRequest for responses shaped as {"count": n, "list": [...]}. A response
 * without "count" is reported as an error. Otherwise each non-null list entry is mapped through
 * the subclass's processItem, and null results are dropped. The shared static helpers let other
 * parsers read the same shape with their own per-item callback.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.Callback;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.TaskError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RestResultListRequest<T> extends RestApiRequest<List<T>> {


    protected RestResultListRequest(ContentViewPopulator<List<T>> populator, ViewGroup target, boolean toAppend) {
        super(populator, target, toAppend);
    }

    @Override
    public TaskError assertResultInternal(JSONObject json) {
        return assertJson(json);
    }

    @Override
    public final ArrayList<T> getResultFromSource(JSONObject json) {
        // The anonymous callback only forwards each entry to processItem.
        return getListFromJson(json, new Callback<JSONObject, T>() {
            @Override
            public T execute(JSONObject value) {
                return processItem(value);
            }
        });
    }

    /**
     * Get list of items from json. Simple routine to get data from json part by part
     */
    static <T> ArrayList<T> getListFromJson(JSONObject json, Callback<JSONObject, T> callback) {
        ArrayList<T> tempRubrics = new ArrayList<T>();
        // Only a positive count with a present list yields items. Otherwise the list is empty,
        // never null, so the populator receives an empty list rather than an error.
        if (json.optInt("count") > 0 && !isNull(json, "list")) {
            JSONArray rubrics = json.optJSONArray("list");
            if (rubrics.length() > 0) {
                for (int i = 0; i < rubrics.length(); i++) {
                    // Null array slots are skipped before the callback, and items the callback
                    // rejects with null are left out.
                    if (!rubrics.isNull(i)) {
                        T r = callback.execute(rubrics.optJSONObject(i));
                        if (r != null) {
                            tempRubrics.add(r);
                        }
                    }
                }
            }
        }
        return tempRubrics;
    }

    static TaskError assertJson(JSONObject json) {
        // Null JSON gives no error here, matching assertResult.
        if (json != null && isNull(json, "count")) {
            return new TaskError(R.string.error_responded);
        }
        return null;
    }

    /**
     * Get single item from the list
     *
     * @param json part of the response
     * @return a single item
     */
    protected abstract T processItem(JSONObject json);
}
