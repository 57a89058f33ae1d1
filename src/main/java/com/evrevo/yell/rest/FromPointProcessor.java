/*
 * Parses the places near a point into a FromPoint holding addresses and metro stations. An
 * addresses array is required and its absence is reported as no_result, while metros are optional
 * and leave an empty list when absent.
 */
package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.FromPoint;
import com.evrevo.yell.model.TaskError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FromPointProcessor extends RestApiRequest<FromPoint> {

    /**
     * Package-private, so only classes in this package create it.
     */
    FromPointProcessor(ContentViewPopulator<FromPoint> resolver, ViewGroup target) {
        super(resolver, target, false);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject result) {
        if (isNull(result, "addresses"))
            return new TaskError(R.string.no_result);
        return null;
    }

    @Override
    protected FromPoint getResultFromSource(JSONObject source) {
        FromPoint fp = new FromPoint();

        // Both lists are always set, so callers get empty lists rather than null.
        fp.addresses = new ArrayList<FromPoint.Address>();
        // Not null-checked, so addresses must exist; assertResultInternal turns its absence into
        // an error.
        JSONArray aArr = source.optJSONArray("addresses");
        for (int i = 0; i < aArr.length(); i++) {
            JSONObject addrObj = aArr.optJSONObject(i);
            FromPoint.Address addr = new FromPoint.Address();

            addr.id = addrObj.optLong("address_id");
            addr.streetId = addrObj.optLong("street_id");
            addr.text = addrObj.optString("address_text");
            fp.addresses.add(addr);
        }

        fp.metros = new ArrayList<FromPoint.Metro>();
        JSONArray mArr = source.optJSONArray("metros");
        // mArr is null-checked in the loop condition because metros may be missing.
        for (int i = 0; mArr != null && i < mArr.length(); i++) {
            JSONObject mObj = mArr.optJSONObject(i);
            FromPoint.Metro m = new FromPoint.Metro();

            m.id = mObj.optLong("id");
            // A missing distance makes optDouble return NaN, which stays NaN as a float.
            m.distance = (float) mObj.optDouble("distance");
            m.name = mObj.optString("name");
            fp.metros.add(m);
        }

        return fp;
    }

}
