/*
 * Sends a push-related API request through ContextTask and turns the raw response into a short log
 * string instead of a model object. handleCancel supplies a label for the request.
 */
package com.evrevo.yell.remote;

import android.content.Context;

import com.evrevo.common.ArrayUtils;

import org.json.JSONObject;

public class PushNotificationRequest extends ContextTask<String> {

    /**
     * @param context : Context
     * @param request : ApiRequest
     */
    public PushNotificationRequest(Context context, ApiRequest request) {
        super(context, request);
    }

    @Override
    protected String parseData(JSONObject responseData) {
        return formatResponse(responseData);
    }

    /**
     * @param responseData : JSONObject
     * @return String
     */
    protected String formatResponse(JSONObject responseData) {
        // For example, the response {"ok":true} becomes ": response = {\"ok\":true}". An empty or
        // null response prints NULL.
        return ": response = " + (ArrayUtils.isEmpty(responseData) ? "NULL" : responseData.toString());
    }

    @Override
    protected String handleCancel() {
        ApiMethod type = ((ApiRequest) input).getType();
        // Uses the enum constant's name, such as PUSH_REGISTER. A request with no type gets the
        // fixed description.
        return type != null ? type.name() : "send push notification request";
    }

}
