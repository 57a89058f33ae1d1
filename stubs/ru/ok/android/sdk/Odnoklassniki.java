// Stand-in for the Odnoklassniki SDK (ru.ok.android.sdk.Odnoklassniki). Authorization and posting
// start the stand-in OkAuthActivity for a result; its result, handed over from the activity's
// onActivityResult, stores the token (in memory) or reports the post, to the listener given there.
// The OK API is answered here: users.getCurrentUser gives the uid of the token's account.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import ru.ok.android.sdk.util.OkAuthType;

public class Odnoklassniki {

    static final int AUTH_REQUEST_CODE = 22890;
    static final int POSTING_REQUEST_CODE = 22891;

    private static Odnoklassniki instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile String accessToken;
    private volatile String uid;
    private int postCount;

    private Odnoklassniki() {
    }

    /**
     * The application id and key are not checked: the stand-in serves any app.
     */
    public static synchronized Odnoklassniki createInstance(Context context, String appId, String appKey) {
        if (instance == null) {
            instance = new Odnoklassniki();
        }
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }

    public static synchronized Odnoklassniki getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Odnoklassniki instance is not created");
        }
        return instance;
    }

    /**
     * Answers from the main looper: the stored token when there is one, else an error.
     */
    public void checkValidTokens(final OkListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String token = accessToken;
                if (token != null) {
                    listener.onSuccess(json("access_token", token));
                } else {
                    listener.onError("No valid token available");
                }
            }
        });
    }

    public void requestAuthorization(Activity activity, String redirectUri, OkAuthType authType, String... scopes) {
        activity.startActivityForResult(new Intent(activity, OkAuthActivity.class).putExtra("scopes", scopes),
                AUTH_REQUEST_CODE);
    }

    public boolean onAuthActivityResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        if (requestCode != AUTH_REQUEST_CODE) {
            return false;
        }
        String token = data != null ? data.getStringExtra(OkAuthActivity.EXTRA_TOKEN) : null;
        if (resultCode == Activity.RESULT_OK && token != null) {
            accessToken = token;
            uid = data.getStringExtra(OkAuthActivity.EXTRA_UID);
            listener.onSuccess(json("access_token", token));
        } else if (listener instanceof OkAuthListener) {
            ((OkAuthListener) listener).onCancel("Authorization cancelled");
        } else {
            listener.onError("Authorization cancelled");
        }
        return true;
    }

    public void performPosting(Activity activity, String attachment, boolean userTextEnabled, HashMap<String, String> args) {
        activity.startActivityForResult(new Intent(activity, OkAuthActivity.class).putExtra("attachment", attachment),
                POSTING_REQUEST_CODE);
    }

    /**
     * Takes only the result of the posting screen, which posts as the stand-in account.
     */
    public boolean onActivityResultResult(int requestCode, int resultCode, Intent data, OkListener listener) {
        if (requestCode != POSTING_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(OkAuthActivity.EXTRA_UID)) {
            listener.onSuccess(json("id", data.getStringExtra(OkAuthActivity.EXTRA_UID) + "_" + (++postCount)));
        } else {
            listener.onError("Posting cancelled");
        }
        return true;
    }

    /**
     * A blocking call of the OK API, answering as the server would, in JSON.
     */
    public String request(String method, Map<String, String> params, EnumSet<OkRequestMode> mode) throws IOException {
        if (accessToken == null) {
            return error(102, "PARAM_SESSION_EXPIRED : Session expired");
        } else if ("users.getCurrentUser".equals(method)) {
            return json("uid", uid).toString();
        }
        return error(3, "METHOD : Method " + method + " is not supported");
    }

    public void clearTokens() {
        accessToken = null;
        uid = null;
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("error_code", code).put("error_msg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject json(String key, String value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
