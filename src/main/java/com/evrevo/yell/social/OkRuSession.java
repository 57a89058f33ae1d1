/*
 * Keeps an OK.RU access token in private SharedPreferences together with the time it was stored,
 * and exposes it through SocialSession. storeToken and clearToken are static, so the auth callback
 * can write and wipe the token without an instance, while instances read through a weakly held
 * context. getStoredToken returns the token only while it is fresh, so isLoggedIn turns false and
 * getAccessToken returns null once the token ages out.
 */
package com.evrevo.yell.social;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;

public class OkRuSession extends WeakRefHolder<Context> implements SocialSession {

    public OkRuSession(Context context) {
        super(context);
    }


    /**
     * access token + time stored
     */
    public static Pair<String, Long> getStoredToken(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        final String token = prefs.getString("OK_ACCESS_TOKEN", null);
        if (!CommonUtils.isBlank(token)) {
            // A missing timestamp reads as 0, which fails the freshness check against the current
            // clock.
            final long tokenTime = prefs.getLong("OK_TOKEN_RECEIVED", 0);
            if (isTokenFresh(tokenTime)) {
                return Pair.create(token, tokenTime);
            }
        }
        return null;
    }

    // a stored token is used for at most 29 minutes
    private static boolean isTokenFresh(long tokenTime) {
        // Freshness also requires an OK.RU SDK instance. For example, a token stored 30 minutes
        // ago gives 1800000 > 1740000 and is ignored, though it stays in preferences.
        return System.currentTimeMillis() - tokenTime <= 1740000L && ru.ok.android.sdk.Odnoklassniki.hasInstance();
    }

    public static boolean storeToken(String token, Context context) {
        if (context != null) {
            final SharedPreferences.Editor editor = getPreferences(context).edit();
            // A blank token removes both keys instead of storing them and returns false, so
            // callers can treat it as failure; a null context writes nothing.
            final boolean success = !CommonUtils.isBlank(token);
            if (success) {
                editor.putString("OK_ACCESS_TOKEN", token);
                editor.putLong("OK_TOKEN_RECEIVED", System.currentTimeMillis());
            } else {
                editor.remove("OK_ACCESS_TOKEN");
                editor.remove("OK_TOKEN_RECEIVED");
            }
            editor.apply();
            return success;
        }
        return false;
    }

    public static void clearToken(Context context) {
        if (ru.ok.android.sdk.Odnoklassniki.hasInstance()) {
            ru.ok.android.sdk.Odnoklassniki.getInstance().clearTokens();
        }
        if (context != null) {
            final SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.remove("OK_ACCESS_TOKEN");
            editor.remove("OK_TOKEN_RECEIVED");
            editor.apply();
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        // The preference file is named after this class and is opened on the application context.
        return context.getApplicationContext().getSharedPreferences(OkRuSession.class.getName(), Context.MODE_PRIVATE);
    }


    @Override public void logout() {
        clearToken(getReferent());
    }

    @Override public boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    @Override public String getAccessToken() {
        final Context context = getReferent();
        if (context == null) {
            return null;
        }
        final Pair<String, Long> storedToken = getStoredToken(context);
        return storedToken != null ? storedToken.first : null;
    }
}
