/*
 * Reports Facebook login state and the current access token through the SocialSession contract,
 * reading the SDK's current AccessToken on every call. hasValidToken is the shared check behind
 * isLoggedIn and getAccessToken, and getAccessToken also keeps the last token string and its
 * expiry in cachedToken.
 */
package com.evrevo.yell.social;

import android.util.Pair;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.evrevo.common.CommonUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class FacebookSessionManager implements SocialSession {

    public static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends");

    /**
     * access token + expiration timestamp
     */
    private Pair<String, Long> cachedToken;

    /**
     * A token counts only if it is present, non-blank and unexpired; with forPublish it must also
     * carry the publish_actions permission, and a null permission set fails.
     */
    public static boolean hasValidToken(AccessToken token, boolean forPublish) {
        if (token == null || CommonUtils.isBlank(token.getToken()) || token.isExpired()) {
            return false;
        } else if (forPublish) {
            Set<String> perms = token.getPermissions();
            return perms != null && perms.contains("publish_actions");
        } else {
            return true;
        }
    }

    @Override
    public void logout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public boolean isLoggedIn() {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        return hasValidToken(token, false);
    }

    @Override
    public String getAccessToken() {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (hasValidToken(token, false)) {
            final String accessToken = token.getToken();
            final Date tokenExpDate = token.getExpires();
            final long tokenExpirationTime = tokenExpDate != null ? tokenExpDate.getTime() : 0;
            // The cache is replaced when the token string or its expiry time changes; a missing
            // expiry date is read as 0 here and stored as CommonUtils.oneHourFromNow() instead.
            if (cachedToken == null || !accessToken.equals(cachedToken.first) || tokenExpirationTime != cachedToken.second) {
                cachedToken = Pair.create(accessToken,
                        tokenExpirationTime > 0 ? tokenExpirationTime : CommonUtils.oneHourFromNow());
            }
            return cachedToken.first;
        } else {
            return null;
        }
    }
}
