/*
 * Fetches the current Facebook user with the "me" request and builds ExtData from the session's
 * access token, the user id and the display name. A missing id or name, or any exception, gives
 * null. OAuthAsyncLoader.processResult treats a null result as failed authentication.
 */
package com.evrevo.yell.rest.external;

import android.util.Log;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.model.user.ExtData;
import com.evrevo.yell.model.user.UserType;

import org.json.JSONObject;

public class FacebookUserLoader extends GetExternalUserTask {
    private final Facebook facebook;

    public FacebookUserLoader(ContentViewPopulator<ExtData> cb, ViewFlipper tgt, Facebook facebook) {
        super(cb, tgt, UserType.FACEBOOK);
        this.facebook = facebook;
    }

    @Override
    protected ExtData getExternalUserData() {
        ExtData result = null;
        try {
            final String s = facebook.request("me");
            final JSONObject res = new JSONObject(s);
            // Both fields are required, so a partial profile returns null rather than ExtData
            // without a name.
            if (hasElement(res, "id") && hasElement(res, "name")) {
                result = new ExtData(UserType.FACEBOOK, facebook.getAccessToken(), res.optString("id"));
                result.username = res.optString("name");
            }
        } catch (Exception e) {
            Log.e("FACEBOOK USER", "", e);
        }
        return result;
    }
}
