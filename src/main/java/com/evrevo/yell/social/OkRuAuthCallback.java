/*
 * Receives the OK.RU authorization outcome for an activity, storing the access token on success
 * and clearing stored tokens on failure or cancel. The application context is held through
 * WeakRefHolder and the activity through a separate weak reference, and finish() releases both. On
 * the first error it asks the OK.RU SDK to authorize again; getResult then reports AUTH_FAILED or
 * CANCELLED, or null when neither failure path ran.
 */
package com.evrevo.yell.social;

import android.app.Activity;
import android.content.Context;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class OkRuAuthCallback extends WeakRefHolder<Context> implements ru.ok.android.sdk.OkAuthListener {

    /**
     * Set once a re-authorization has been requested, so each instance retries at most once;
     * passing true to the constructor disables the retry.
     */
    private boolean retried;
    private final WeakReference<Activity> activityRef;
    private final String redirectUri;
    private TaskError result;

    public OkRuAuthCallback(Activity activity) {
        this(activity, false);
    }

    public OkRuAuthCallback(Activity activity, boolean retried) {
        super(activity.getApplicationContext());
        this.retried = retried;
        this.activityRef = new WeakReference<>(activity);
        this.redirectUri = activity.getString(R.string.ru_yell_okru_app_scheme) +
                "://" + activity.getString(R.string.ru_yell_okru_app_host);
    }

    private void finish() {
        activityRef.clear();
        clear();
    }

    @Override public void onError(String json) {
        CommonUtils.logError(this, "OK.RU AUTH FAILED WITH ERROR: %s", json);
        if (!retried) {
            retried = true;
            if (ru.ok.android.sdk.Odnoklassniki.hasInstance()) {
                final Activity activity = activityRef.get();
                if (activity != null) {
                    ru.ok.android.sdk.Odnoklassniki.getInstance().requestAuthorization(activity, redirectUri, ru.ok.android.sdk.util.OkAuthType.ANY,
                            "LONG_ACCESS_TOKEN", "VALUABLE_ACCESS");
                    // Returning here skips the failure handling and finish(), so no result is set
                    // and both references stay held.
                    return;
                }
            }
        }
        result = TaskError.AUTH_FAILED;
        OkRuSession.clearToken(getReferent());
        finish();
    }

    @Override public void onSuccess(JSONObject json) {
        final Context ctx = getReferent();
        if (ctx != null) {
            // Success needs an access_token key whose value storeToken accepts as non-blank;
            // otherwise onError runs, which may retry or record AUTH_FAILED.
            final boolean ok = !ArrayUtils.isMissing(json, "access_token") &&
                    OkRuSession.storeToken(ArrayUtils.getString(json, "access_token"), ctx);
            if (!ok) {
                CommonUtils.logError(this, "Unexpected JSON from OK.RU: %s", json);
                onError(ctx.getString(R.string.ru_yell_auth_failed));
            }
        }
        finish();
    }

    @Override public void onCancel(String error) {
        CommonUtils.logError(this, "OK.RU AUTH CANCELLED: %s", error);
        result = TaskError.CANCELLED;
        OkRuSession.clearToken(getReferent());
        finish();
    }

    public TaskError getResult() {
        return result;
    }
}
