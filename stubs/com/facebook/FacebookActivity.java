// Stand-in for the Facebook SDK's login and share screen (com.facebook.FacebookActivity). It holds the
// stand-in Facebook account, which the backend stand-in also knows: started for a result, it
// finishes at once with RESULT_OK as that account (the user agrees), handing back the request's
// extras plus the account's user id and token.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends Activity {

    /** The stand-in Facebook account. */
    public static final String USER_ID = "fb-1001";
    public static final String TOKEN = "fb-token-1001";
    public static final String USER_NAME = "Stand-in Facebook User";

    public static final String EXTRA_USER_ID = "com.facebook.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.TOKEN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.PERMISSIONS";
    public static final String EXTRA_DESCRIPTION = "com.facebook.DESCRIPTION";

    /**
     * What the Graph API's "me" gives for a token: the account's id and name when the token is
     * the stand-in account's, else null.
     */
    public static JSONObject profile(String token) {
        try {
            return TOKEN.equals(token) ? new JSONObject().put("id", USER_ID).put("name", USER_NAME) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent().putExtras(getIntent());
        result.putExtra(EXTRA_USER_ID, USER_ID).putExtra(EXTRA_TOKEN, TOKEN);
        setResult(RESULT_OK, result);
        finish();
    }
}
