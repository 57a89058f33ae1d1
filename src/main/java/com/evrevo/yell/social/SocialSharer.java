/*
 * Builds and launches a share of one content link to Facebook, VK or OK.RU, chosen by the provider
 * given at construction. Callers set the optional description, image and listener before calling
 * share(activity), which dispatches to one per-network method. Each method hands the content to
 * the activity or to a VK dialog, together with a callback tagged with the target label for
 * analytics. Only the Facebook path reports back to the ShareListener, through
 * FacebookShareBridge, and the listener is held weakly, so it must be kept alive elsewhere.
 */
package com.evrevo.yell.social;

import android.net.Uri;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.vk.sdk.dialogs.VKShareDialogBuilder;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.model.user.SocialNetwork;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialSharer {

    private final Uri contentUri;
    private final SocialNetwork provider;
    private final ShareTarget target;
    private final String title;
    private String shareDescription;
    private Uri imageUri;
    /**
     * Weak, so the sharer never keeps its listener alive; it is null until setListener is called.
     */
    private WeakReference<ShareListener> listenerRef;

    public SocialSharer(SocialNetwork provider, Uri contentUri, ShareTarget target, String title) {
        this.contentUri = contentUri;
        this.target = target;
        this.provider = provider;
        this.title = title;
    }

    private void shareToFacebook(MainActivity activity) {
        final ShareLinkContent.Builder share = new ShareLinkContent.Builder()
                .setContentUrl(contentUri)
                .setContentTitle(title);
        if (!CommonUtils.isBlank(shareDescription)) {
            share.setContentDescription(shareDescription);
        }
        // The image is attached only when its URI has a scheme, so a relative path without one is
        // dropped.
        if (imageUri != null && !CommonUtils.isBlank(imageUri.getScheme())) {
            share.setImageUrl(imageUri);
        }
        final FacebookShareCallback callback = new FacebookShareCallback(activity, target.label);
        final ShareListener listener = listenerRef != null ? listenerRef.get() : null;
        // Without a live listener the plain callback is used; otherwise the bridge wraps it so the
        // toast and analytics run before the listener is told.
        final FacebookCallback fbCallback = listener != null ? new FacebookShareBridge(callback, listener) : callback;
        activity.shareLink(share.build(), fbCallback);
    }

    private void shareToVk(MainActivity activity) {
        // The link caption falls back to the title when no description is set; the image and
        // listener are not used for VK.
        final VKShareDialogBuilder share = new VKShareDialogBuilder()
                .setText(title)
                .setAttachmentLink(CommonUtils.isBlank(shareDescription) ? title : shareDescription, contentUri.toString())
                .setShareDialogListener(new VkShareCallback(activity, target.label));
        share.show(activity.getSupportFragmentManager(), "RU_YELL_VK_SHARE_DIALOG");
    }

    private void shareToOk(MainActivity activity) {
        try {
            // The OK.RU post is a media topic with a link item followed by a text item, e.g.
            // {"media":[{"type":"link","url":...},{"type":"text","text":title}]}, handed to the
            // activity with the target label.
            final JSONArray media = new JSONArray();
            media.put(new JSONObject()
                    .put("type", "link")
                    .put("url", contentUri.toString())
            );
            media.put(new JSONObject()
                    .put("type", "text")
                    .put("text", title)
            );
            final String mediaTopic = new JSONObject().put("media", media).toString();
            if (!CommonUtils.isBlank(mediaTopic)) {
                activity.shareOk(mediaTopic, target.label);
            } else {
                CommonUtils.logError(this, "Failed to create media post for OK");
            }
        } catch (JSONException error) {
            // A failure to build the JSON is only logged, and no share is started.
            CommonUtils.logErrorWithThrowable(this, error, "Failed to create media post for OK");
        }
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public void share(MainActivity activity) {
        // Any other provider value matches no case, so nothing is shared.
        switch (provider) {
            case FACEBOOK:
                shareToFacebook(activity);
                break;
            case VKONTAKTE:
                shareToVk(activity);
                break;
            case ODNOKLASSNIKI:
                shareToOk(activity);
                break;
        }
    }

    public void setListener(ShareListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setDescription(String description) {
        this.shareDescription = description;
    }


    /**
     * Called when a Facebook share finishes, whether it succeeded, failed or was cancelled.
     */
    public interface ShareListener {
        void onShareCompleted(SocialNetwork provider);
    }

    /**
     * Forwards each Facebook outcome to the FacebookShareCallback first and then notifies the
     * weakly held listener, clearing the reference so that later calls reach no listener.
     */
    private static class FacebookShareBridge extends WeakRefHolder<ShareListener> implements FacebookCallback {

        private final FacebookShareCallback shareCallback;

        private FacebookShareBridge(FacebookShareCallback shareCallback, ShareListener listener) {
            super(listener);
            this.shareCallback = shareCallback;
        }

        private void notifyResult() {
            final ShareListener listener = getReferent();
            if (listener != null) {
                listener.onShareCompleted(SocialNetwork.FACEBOOK);
            }
            clear();
        }

        @Override public void onCancel() {
            shareCallback.onCancel();
            notifyResult();
        }

        @Override public void onError(FacebookException error) {
            shareCallback.onError(error);
            notifyResult();
        }

        @Override public void onSuccess(Object value) {
            deliverResult((Sharer.Result) value);
        }

        public void deliverResult(Sharer.Result result) {
            shareCallback.deliverResult(result);
            notifyResult();
        }
    }

    /**
     * The label becomes the analytics action suffix, so CHECKIN gives "ShareCheckin".
     */
    public enum ShareTarget {
        REVIEW("Review"), COMPANY("Company"), CHECKIN("Checkin");

        public final String label;

        ShareTarget(String label) {
            this.label = label;
        }
    }
}
