/*
 * Base for VK API calls. processJson accepts only a "response" key holding a non-empty array, and
 * hands that array's first object to the subclass's resolveObject. Anything else is logged and
 * turned into an error made from the constructor's message id plus the VK name. fallback only
 * logs.
 */
package com.evrevo.yell.rest;

import android.util.Log;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.TaskError;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class VKApiRequest<K, V> extends HttpApiRequest<K, V> {

    private final TaskError fallbackError;

    protected VKApiRequest(YellActivity ctx, int errorMessageId) {
        super(ctx);
        // Built once so every malformed response reuses the same error.
        fallbackError = new TaskError(ctx.getString(errorMessageId) + " " + ctx.getString(R.string.vk_com_name));
    }

    @Override
    protected final V processJson(JSONObject json) {
        if (has(json, "response")) {
            JSONArray warr = json.optJSONArray("response");
            if (warr != null && warr.length() > 0) {
                return resolveObject(warr.optJSONObject(0));
            }
        }
        Log.e(getClass().getSimpleName(), "VK API: " + json);
        setError(fallbackError);
        return null;
    }

    protected abstract V resolveObject(JSONObject response);

    @Override
    protected final void fallback(TaskError errorMessage) {
        if (errorMessage != null && errorMessage.message != null) {
            Log.e(getClass().getSimpleName(), errorMessage.message);
        }
    }

    /**
     * True only for a non-null json where no named key is null per Util.isNull; with no names, any
     * non-null object passes.
     */
    protected final boolean has(JSONObject json, String... names) {
        if (json != null) {
            for (String name : names) {
                if (Util.isNull(json, name)) return false;
            }
            return true;
        }
        return false;
    }

}
