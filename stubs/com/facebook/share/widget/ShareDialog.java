// Stand-in for the Facebook SDK 4.x (com.facebook.share.widget.ShareDialog). show() starts the
// stand-in FacebookActivity for a result, with the link and its description, at the SDK's request
// code offset + 1; its result, handed to the CallbackManager from the activity's onActivityResult,
// reaches the registered callback as a post of the stand-in account.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * The stand-in share screen takes every kind of content.
     */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    /**
     * The stand-in share screen takes any content, so no data error can arise.
     */
    public void setShouldFailOnDataError(boolean shouldFailOnDataError) {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(requestCode(), new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String userId = data != null ? data.getStringExtra(FacebookActivity.EXTRA_USER_ID) : null;
                if (resultCode == Activity.RESULT_OK && userId != null) {
                    callback.onSuccess(new Sharer.Result());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Share failed with result " + resultCode));
                }
                return true;
            }
        });
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class).setData(content.getContentUrl());
        if (content instanceof ShareLinkContent) {
            intent.putExtra(FacebookActivity.EXTRA_DESCRIPTION, ((ShareLinkContent) content).getContentDescription());
        }
        activity.startActivityForResult(intent, requestCode());
    }

    private static int requestCode() {
        return FacebookSdk.getCallbackRequestCodeOffset() + 1;
    }
}
