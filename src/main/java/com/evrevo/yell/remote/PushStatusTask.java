/*
 * Sends a request carrying the push type's code as the int "type" parameter and reduces the reply
 * to "SUCCEEDED" or "FAILED".
 */
package com.evrevo.yell.remote;

import android.content.Context;

import com.evrevo.yell.model.push.PushType;

import org.json.JSONObject;

public class PushStatusTask extends ContextTask {

  private final PushType pushType;

  public PushStatusTask(Context context, ApiRequest request, PushType type) {
    super(context, request.addIntParam("type", type.typeCode));
    pushType = type;
  }

  @Override
  protected String handleCancel() {
    return "SET LAST CHECKED FOR " + pushType;
  }

  @Override
  protected Object parseData(JSONObject result) {
    return parseSuccess(result);
  }

  protected String parseSuccess(JSONObject result) {
    // A missing success field counts as FAILED.
    return result.optBoolean("success") ? "SUCCEEDED" : "FAILED";
  }
}
