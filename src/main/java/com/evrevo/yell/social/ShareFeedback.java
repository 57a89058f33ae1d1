/*
 * Base for the per-network share callbacks. It holds the application context weakly and turns a
 * share outcome into a centered short toast, plus an analytics event on success. Subclasses call
 * shareToNetwork and onShareSucceeded or onShareFailed, then call clear() themselves.
 */
package com.evrevo.yell.social;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.yell.AnalyticsTracker;
import com.evrevo.yell.R;

abstract class ShareFeedback extends WeakRefHolder<Context> {

    private final String network;
    private final String shareMessage;
    private final int titleResId;

    public ShareFeedback(Context ctx, String network, String eventDesc, int titleResId) {
        super(ctx.getApplicationContext());
        this.network = network;
        this.titleResId = titleResId;
        this.shareMessage = eventDesc;
    }

    private void showToast(int resId) {
        final Context ctx = getReferent();
        if (ctx != null) {
            // The toast text is the outcome string, a space, then the network title, such as the
            // shared-successfully string followed by the with-Facebook string.
            Toast toast = Toast.makeText(ctx, ctx.getString(resId) + " " + ctx.getString(titleResId), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    protected final void shareToNetwork() {
        final Context ctx = getReferent();
        if (ctx != null && !CommonUtils.isBlank(network)) {
            // The event action is "Share" plus the target label, for example "ShareReview" for
            // ShareTarget.REVIEW, and the network name such as "VK" is the description; a blank
            // label sends no event.
            AnalyticsTracker.sendEvent(ctx, "Share" + network, shareMessage);
        }
    }

    protected final void onShareSucceeded() {
        showToast(R.string.ru_yell_shared_successfully);
    }

    protected final void onShareFailed() {
        showToast(R.string.ru_yell_share_failed);
    }
}
