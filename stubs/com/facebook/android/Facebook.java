// Stand-in for the old Facebook Android SDK (com.facebook.android.Facebook), for the older app.
// authorize() starts the stand-in FacebookActivity for a result; authorizeCallback() reads it and
// gives the listener the stand-in account's token. request() answers the Graph API for that token:
// "me" gives the account's id and name, a POST to "me/feed" a new post id, anything else an
// OAuthException error object.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class Facebook {

    public static final int AUTHORIZE_REQUEST_CODE = 24680;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onCancel();
    }

    private static int postCount;

    private String accessToken;
    private DialogListener authorizeListener;

    /**
     * The application id is not checked: the stand-in serves any app.
     */
    public Facebook(String appId) {
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorizeListener = listener;
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class).putStringArrayListExtra(
                FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<String>(Arrays.asList(permissions))), AUTHORIZE_REQUEST_CODE);
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        DialogListener listener = authorizeListener;
        if (requestCode == AUTHORIZE_REQUEST_CODE && listener != null) {
            authorizeListener = null;
            String token = data != null ? data.getStringExtra(FacebookActivity.EXTRA_TOKEN) : null;
            if (resultCode == Activity.RESULT_OK && token != null) {
                accessToken = token;
                Bundle values = new Bundle();
                values.putString("access_token", token);
                listener.onComplete(values);
            } else {
                listener.onCancel();
            }
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public String request(String graphPath) throws IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        JSONObject me = FacebookActivity.profile(accessToken);
        try {
            if (me == null) {
                return error("Invalid OAuth access token.");
            } else if ("me".equals(graphPath) && "GET".equals(httpMethod)) {
                return me.toString();
            } else if ("me/feed".equals(graphPath) && "POST".equals(httpMethod)) {
                return new JSONObject().put("id", me.getString("id") + "_" + nextPostId()).toString();
            }
            return error("Unsupported " + httpMethod + " request to " + graphPath);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("type", "OAuthException").put("message", message)).toString();
    }

    private static synchronized int nextPostId() {
        return ++postCount;
    }
}
