// Stand-in for the Facebook SDK 4.x (com.facebook.GraphRequest): the Graph API's "me", answered from
// the main looper with the stand-in account's profile for its token, or error 190 (invalid OAuth
// token) for any other or an expired token.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = accessToken != null && !accessToken.isExpired()
                        ? FacebookActivity.profile(accessToken.getToken()) : null;
                callback.onCompleted(me, new GraphResponse(me != null ? null
                        : new FacebookRequestError(190, 0, "Invalid OAuth access token.")));
            }
        });
    }
}
