/*
 * Watches a WebView login flow for a redirect to a configured OAuth callback URL. It turns that
 * redirect into Twitter login data: an "oauth_verifier" parameter becomes an ExtData, while a
 * "denied" parameter produces an error message instead.
 */
package com.evrevo.yell.view.user;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.evrevo.yell.R;
import com.evrevo.yell.SimpleCallback;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.user.ExtData;
import com.evrevo.yell.model.user.UserType;

public class TwitterWebClient extends ExtLoginWebClient {

    public TwitterWebClient(String callbackUrl, SimpleCallback<Pair<View, ExtData>> callback) {
        super(callbackUrl, callback);
    }

    @Override
    protected boolean isMatchingUrl(String url, Resources resources) {
        // A URL matches when it starts with any entry of oauth_callback_url, so anything after the
        // callback prefix is ignored.
        for (String cbUrl : resources.getStringArray(R.array.oauth_callback_url)) {
            if (url.startsWith(cbUrl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The page gets default handling only when processUrl did not consume it.
        if (!processUrl(view, url)) {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    protected ExtData extractUserData(Uri uri, WebView webView, String[] err) {
        String pin = uri.getQueryParameter("oauth_verifier");
        if (Util.isBlank(pin)) {
            String cancel = uri.getQueryParameter("denied");
            if (!Util.isBlank(cancel)) {
                // err is an out-parameter whose first slot carries the message. The method returns
                // null both on denial and when neither parameter is present.
                err[0] = webView.getResources().getString(R.string.cancelled_request);
            }
            return null;
        } else {
            return new ExtData(UserType.TWITTER, pin);
        }
    }
}
