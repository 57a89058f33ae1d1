/*
 * Base for background tasks that call an API over HTTP and turn the JSON reply into a result of
 * type V. executeRequest runs the subclass's requestApi and then processJson, checking for
 * cancellation before, between and after the two. A cancelled task yields null instead of a
 * result. processHttpRequest is the helper subclasses can use to post a request; it turns I/O and
 * JSON failures into an error JSON object rather than throwing.
 */
package com.evrevo.yell.rest;

import android.content.Context;

import com.evrevo.yell.R;
import com.evrevo.yell.YellAsyncTask;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpApiRequest<K, V> extends YellAsyncTask<K, V> {

    /**
     * Resolved once from the Context at construction and handed to RestApiUtil as the error text
     * for failed replies.
     */
    private final String errorResponded;

    public HttpApiRequest(Context context) {
        errorResponded = context.getString(R.string.error_responded);
    }

    protected final V executeRequest(K reqData) {
        if (isCancelled())
            return null;

        JSONObject json = requestApi(reqData);
        if (isCancelled())
            return null;

        // processJson is reached only while the task is not cancelled; a result produced just
        // before cancellation is dropped.
        V result = processJson(json);
        if (isCancelled())
            result = null;

        return result;
    }

    protected abstract JSONObject requestApi(K request);

    /**
     * Returns the parsed reply, null if cancelled, or RestApiUtil's error JSON when the request or
     * parsing fails, so callers get an object for failures instead of an exception.
     */
    protected final JSONObject processHttpRequest(HttpPost req, int timeout) {
        JSONObject result = null;
        try {
            HttpEntity rEntity = RestApiUtil.processRequest(timeout, req, errorResponded);

            if (isCancelled()) {
                return null;
            }

            result = RestApiUtil.resolveJson(rEntity, errorResponded);
            if (isCancelled()) {
                result = null;
            }
        } catch (IOException ex) {
            result = RestApiUtil.errorJson(ex, R.string.error_responded);
        } catch (JSONException ex) {
            result = RestApiUtil.errorJson(ex, R.string.error_responded);
        }
        return result;
    }

    protected abstract V processJson(JSONObject json);
}
