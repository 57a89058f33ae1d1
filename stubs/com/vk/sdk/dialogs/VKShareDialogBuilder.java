// Stand-in for the VK Android SDK (com.vk.sdk.dialogs.VKShareDialogBuilder). show() posts the text and
// link to the wall as the user would from the dialog, and tells the listener the outcome.
package com.vk.sdk.dialogs;

import android.support.v4.app.FragmentManager;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

public class VKShareDialogBuilder {

    public interface VKShareDialogListener {
        void onVkShareComplete(int postId);

        void onVkShareCancel();

        void onVkShareError(VKError error);
    }

    private CharSequence text;
    private String linkTitle;
    private String linkUrl;
    private VKShareDialogListener listener;

    public VKShareDialogBuilder setText(CharSequence text) {
        this.text = text;
        return this;
    }

    public VKShareDialogBuilder setAttachmentLink(String title, String url) {
        linkTitle = title;
        linkUrl = url;
        return this;
    }

    public VKShareDialogBuilder setShareDialogListener(VKShareDialogListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The manager and tag are ignored and no dialog appears, so onVkShareCancel is never called
     * here; the real builder shows a dialog fragment that the user can cancel.
     */
    public void show(FragmentManager manager, String tag) {
        final VKShareDialogListener shareListener = listener;
        VKApi.wall().post(VKParameters.from("message", text != null ? text.toString() : "",
                "attachments", linkUrl, "link_title", linkTitle)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (shareListener != null) {
                    shareListener.onVkShareComplete(response.json.optInt("post_id"));
                }
            }

            @Override
            public void onError(VKError error) {
                if (shareListener != null) {
                    shareListener.onVkShareError(error);
                }
            }
        });
    }
}
