/*
 * Posts a text message to the current user's Facebook feed and reports whether the response
 * carries a post id. An id is accepted at the top level, inside a "data" object, or in the first
 * element of a "data" array. Any exception is recorded through setError and gives null.
 */
package com.evrevo.yell.rest.external;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.user.UserType;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFeeder extends SendExtUpdateTask {
    private final Facebook facebook;

    public FacebookFeeder(Facebook facebook) {
        super(UserType.FACEBOOK);
        this.facebook = facebook;
    }

    @Override
    protected Boolean sendMessage(String msg) {
        Boolean result = false;
        Bundle p = new Bundle();
        p.putString("message", msg);
        try {
            final String s = facebook.request("me/feed", p, "POST");
            final JSONObject json = new JSONObject(s);
            result = hasElement(json, "id");
            if (!result) {
                // This is checked only when there is no top-level id, which covers responses that
                // wrap the created post under "data".
                if (hasElement(json, "data")) {
                  final Object opt = json.opt("data");
                    if (opt instanceof JSONObject) {
                        result = hasElement((JSONObject) opt, "id");
                    } else if (opt instanceof JSONArray) {
                        final JSONArray arr = (JSONArray) opt;
                        // An empty array, or a first element that is not an object holding an id,
                        // counts as failure.
                        result = arr.length() > 0 ? arr.get(0) instanceof JSONObject && hasElement((JSONObject) arr.get(0), "id") : false;
                    }
                }
                // The raw response is logged only when no id was found anywhere.
                if (!result) Log.e("FACEBOOK FEED", "" + s);
            }
        } catch (Exception e) {
            setError(new TaskError(e.getClass().getName() + ": " + e.getMessage()));
            // Null is kept apart from false: false means Facebook answered without an id, and null
            // means the request or the parsing threw.
            return null;
        }
        return result;
    }
}
