// Stand-in for the VK Android SDK (com.vk.sdk.api.VKRequest). The VK API is answered here, from the
// main looper: with no current token a request fails with VK_API_ERROR (authorization failed);
// otherwise its one method, wall.post, answers with the next post id of the stand-in account.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;

import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }

    private static int postCount;

    /** How often a request is tried; answers here never fail for the network, so once is enough. */
    public int attempts = 1;

    /**
     * The wall post goes nowhere, so the method and its parameters are not kept.
     */
    public VKRequest(String methodName, VKParameters parameters) {
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (VKAccessToken.currentToken() == null) {
                    VKError error = new VKError(VKError.VK_API_ERROR);
                    error.apiError = new VKError(5);
                    error.apiError.errorReason = "User authorization failed: no access_token passed.";
                    listener.onError(error);
                } else {
                    try {
                        listener.onComplete(new VKResponse(new JSONObject().put("post_id", nextPostId())));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        });
    }

    private static synchronized int nextPostId() {
        return ++postCount;
    }
}
