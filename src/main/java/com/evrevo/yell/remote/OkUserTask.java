/*
 * Loads the current user's data through the OK SDK call "users.getCurrentUser" and turns it into
 * an OkUser holding the uid. The task has no request of its own, so fetchJson receives null and
 * fetchUser ignores it.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;

import org.json.JSONObject;

public class OkUserTask extends ActivityTask {

  public static class OkUser {
    public final String uid;

    private OkUser(String uid) {
      this.uid = uid;
    }
  }

  public OkUserTask(RequestListener listener) {
    super(listener, null);
  }

  @Override
  protected Object parseResult(JSONObject result) {
    return parseUid(result);
  }

  protected OkUser parseUid(JSONObject result) {
    if (isCancelled()) {
      return null;
    }

    OkUser user = null;

    if (!ArrayUtils.isMissing(result, "uid")) {
      String uid = ArrayUtils.getStringValue(result, "uid");
      if (!CommonUtils.isBlank(uid)) {
        user = new OkUser(uid);
      }
    }

    // A missing or blank uid marks the task as an authentication failure.
    if (user == null) {
      CommonUtils.logError(this, "FAILED TO GET UID FROM OK USER DATA: %s", result);
      setError(TaskError.AUTH_FAILED);
    }

    return user;
  }

  @Override
  protected JSONObject fetchJson(Object request) {
    return fetchUser((Void) request);
  }

  protected JSONObject fetchUser(Void input) {
    JSONObject response = null;
    try {
      // Without an SDK instance the data is null, which parseJson rejects; that error, like any
      // other, is logged and null is returned.
      String data = ru.ok.android.sdk.Odnoklassniki.hasInstance()
          ? ru.ok.android.sdk.Odnoklassniki.getInstance().request("users.getCurrentUser", null, ru.ok.android.sdk.OkRequestMode.DEFAULT)
          : null;
      if (!isCancelled()) {
        response = ApiHelper.parseJson(data, "OK.RU users.getCurrentUser");
      }
    } catch (Exception e) {
      CommonUtils.logErrorWithThrowable(this, e, "FAILED TO LOAD OK USER DATA");
    }
    return response;
  }
}
