/*
 * Handles the OK.RU share result. A non-empty JSON response records the share event and shows the
 * success toast, while an error or an empty response shows the failure toast; both paths end by
 * calling clear().
 */
package com.evrevo.yell.social;

import android.content.Context;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

import org.json.JSONObject;

public class OkRuShareCallback extends ShareFeedback implements ru.ok.android.sdk.OkListener {

    public OkRuShareCallback(Context ctx, String network) {
        super(ctx, network, "OK.RU", R.string.ru_yell_with_okru);
    }

    @Override public void onError(String error) {
        CommonUtils.logError(this, "Failed to share with OK.RU: %s", error);
        onShareFailed();
        clear();
    }

    @Override public void onSuccess(JSONObject jsonObject) {
        CommonUtils.logError(this, "RESULT: %s", jsonObject);
        if (!ArrayUtils.isEmpty(jsonObject)) {
            shareToNetwork();
            onShareSucceeded();
            clear();
        } else {
            final Context ctx = getReferent();
            // An empty response goes through onError, with a localized message when the context is
            // still held.
            onError(ctx != null ? ctx.getString(R.string.ru_yell_load_error) : "Empty response");
        }
    }
}
