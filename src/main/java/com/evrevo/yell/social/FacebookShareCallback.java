/*
 * Handles the outcome of a Facebook share dialog. A cancel only logs, an error logs and shows the
 * failure toast, and a non-null result records an analytics event and shows the success toast;
 * every path ends with clear() to drop the held context.
 */
package com.evrevo.yell.social;

import android.content.Context;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

public class FacebookShareCallback extends ShareFeedback implements FacebookCallback {

    public FacebookShareCallback(Context ctx, String network) {
        super(ctx, network, "Facebook", R.string.ru_yell_with_facebook);
    }

    @Override public void onCancel() {
        CommonUtils.logError(this, "Share with FB cancelled");
        clear();
    }

    @Override public void onError(FacebookException error) {
        CommonUtils.logErrorWithThrowable(this, error, "Failed to share with FB");
        onShareFailed();
        clear();
    }

    @Override public void onSuccess(Object value) {
        deliverResult((Sharer.Result) value);
    }

    public void deliverResult(Sharer.Result result) {
        // A null result counts as neither success nor failure, so no toast or event follows.
        if (result != null) {
            shareToNetwork();
            onShareSucceeded();
        }
        clear();
    }
}
