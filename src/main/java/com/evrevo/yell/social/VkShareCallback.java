/*
 * Handles the VK share dialog outcome. Completion records the share event and shows the success
 * toast, an error shows the failure toast, and a cancel only logs; each path calls clear()
 * afterwards, and the completion argument is ignored.
 */
package com.evrevo.yell.social;

import android.content.Context;

import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKShareDialog;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.R;

public class VkShareCallback extends ShareFeedback implements VKShareDialog.VKShareDialogListener {

    public VkShareCallback(Context ctx, String network) {
        super(ctx, network, "VK", R.string.ru_yell_with_vk);
    }

    @Override public void onVkShareCancel() {
        CommonUtils.logError(this, "Share with VK cancelled");
        clear();
    }

    @Override public void onVkShareComplete(int i) {
        shareToNetwork();
        onShareSucceeded();
        clear();
    }

    @Override public void onVkShareError(VKError error) {
        onShareFailed();
        clear();
    }
}
