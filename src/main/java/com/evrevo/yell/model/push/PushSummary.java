package com.evrevo.yell.model.push;

import com.evrevo.common.ArrayUtils;

import org.json.JSONObject;

/** Summary information on new notifications */
public class PushSummary {

    /** Number of new notifications */
    public int count;

    /**
     * Details on the latest update.<br>
     * May be {@code null}.
     */
    public PushDetails update;

    public static PushSummary parse(JSONObject obj) {

        if (ArrayUtils.isNull(obj, "count")) {
            return null;
        }

        PushSummary summary = new PushSummary();
        summary.count = obj.optInt("count");

        if (!ArrayUtils.isNull(obj, "update")) {
            summary.update = PushDetails.parse(obj.optJSONObject("update"));
        }

        return summary;
    }
}
