/*
 * Sends an ApiCall to the app's REST base URL to record stats, and only logs the outcome.
 * requestApi converts the call through RestApiUtil, turning encoding, JSON and IO failures into an
 * error JSON built from error_request. processJson classifies the reply, setting an error or a
 * result string that fallback or processResult then logs. doInBackground runs only a first,
 * non-null call.
 */
package com.evrevo.yell.rest;

import android.content.Context;
import android.util.Log;

import com.evrevo.yell.R;
import com.evrevo.yell.model.TaskError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YellStatRequest extends HttpApiRequest<ApiCall, String> {

    private final String baseUrl;

    public YellStatRequest(Context ctx) {
        super(ctx);
        baseUrl = ctx.getString(R.string.rest_api_url);
    }

    @Override
    protected JSONObject requestApi(ApiCall data) {
        JSONObject json;
        try {
            json = RestApiUtil.processCallToJson(baseUrl, data, "Failed to add stats: " + data);
        } catch (UnsupportedEncodingException e) {
            json = RestApiUtil.errorJson(e, R.string.error_request);
        } catch (JSONException e) {
            json = RestApiUtil.errorJson(e, R.string.error_request);
        } catch (IOException e) {
            json = RestApiUtil.errorJson(e, R.string.error_request);
        }
        return json;
    }

    @Override
    protected String processJson(JSONObject json) {
        String result = null;
        String error = null;
        if (json == null || JSONObject.NULL.equals(json)) {
            error = "NULL responded";
        } else if (!json.isNull("errors")) {
            final JSONArray arr = json.optJSONArray("errors");
            error = arr.length() >= 1 && !arr.isNull(0) ? ("" + arr.opt(0)) : "empty [errors] responded";
        } else {
            result = "YELL STAT ADD ";
            // Whenever no error is found the result is non-null, so a missing or false "success"
            // still yields a "failed" string rather than null.
            result += (!json.isNull("success") && json.optBoolean("success")) ? "succeeded" : "failed";
        }
        // The error is recorded for fallback while result stays null.
        if (error != null) setError(new TaskError(error));
        return result;
    }

    @Override
    protected void fallback(TaskError error) {
        // Errors built from a resource id carry no message, so the id is logged instead.
        Log.e("YELL STATS API", error.message == null ? ("resID " + error.stringId) : error.message);
    }

    @Override
    protected void processResult(String result) {
        Log.e("YELL STATS API", result == null ? "YELL STAT ADD failed" : result);
    }

    @Override
    protected String doInBackground(ApiCall... params) {
        // Null params, an empty array or a null first call return null with no request made.
        if (params != null && params.length >= 1 && params[0] != null) {
            return executeRequest(params[0]);
        }
        return null;
    }

}
