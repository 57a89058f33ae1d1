/*
 * Drives the VK OAuth login inside a WebView through ExtLoginWebClient. The constructor supplies
 * the authorize URL, which asks for a token directly in the redirect, and a callback that passes
 * the resulting ExtData to the given populator. isMatchingUrl decides which loaded URLs end the
 * flow. extractUserData turns such a URL into ExtData, or into an error text in err[0]. On success
 * the token is also stored on the app's user object with an expiry time.
 */
package com.evrevo.yell.view.user;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.SimpleCallback;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.user.ExtData;
import com.evrevo.yell.model.user.UserType;

public class VKWebViewClient extends ExtLoginWebClient {
    public VKWebViewClient(final ContentViewPopulator<ExtData> populator) {
        super("https://oauth.vk.com/authorize?client_id=YOUR_VK_CLIENT_ID&scope=wall&redirect_uri="+Uri.encode("https://oauth.vk.com/blank.html")+"&display=touch&response_type=token",
                new SimpleCallback<Pair<View, ExtData>>() {
                    @Override
                    protected void exec(Pair<View, ExtData> r) {
                        // The callback view is walked up to the populator's own view id, so the
                        // populator receives the content view it looks up children in.
                        populator.populateView(r.second, Util.findParentById(r.first, populator.viewId), false);
                    }
                });
    }

    @Override
    protected boolean isMatchingUrl(String url, Resources r) {
        // Both the redirect page and a blocked-account page end the flow.
        return url.startsWith("https://oauth.vk.com/blank.html") || url.contains("act=blocked");
    }

    @Override
    protected ExtData extractUserData(Uri uri, WebView wView, String[] err) {
        ExtData data;
        String token = uri.getQueryParameter("access_token");
        String userId = uri.getQueryParameter("user_id");
        // A missing token or user id counts as failure: null is returned and err[0] gets a message
        // when one can be built.
        if(Util.isBlank(token) || Util.isBlank(userId)) {
            data = null;
            String act = uri.getQueryParameter("act");
            if(act != null && act.equals("blocked")) {
                err[0] = wView.getResources().getString(R.string.vk_user_blocked);
            }
            else {
                String error = uri.getQueryParameter("error");
                String errDesc = uri.getQueryParameter("error_description");
                // With both present, err[0] becomes "error: description"; for example,
                // error=access_denied and description "User denied" give "access_denied: User
                // denied". Either one alone is used as it is.
                if(!Util.isBlank(error)) {err[0] = error.trim();}
                if(!Util.isBlank(errDesc)) {
                    if(!Util.isBlank(err[0])) {errDesc = err[0]+": "+errDesc;}
                    err[0] = errDesc;
                }
            }
        }
        else {
            // The token is stored only when the WebView's context is the app's activity; ExtData
            // is returned in either case.
            if(wView.getContext() instanceof YellActivity) {
                // For expires_in=86400 the expiry is now plus 86,400,000 ms.
                String exp = uri.getQueryParameter("expires_in");
                // expiry defaults to one hour when the lifetime is missing or not numeric
                ((YellActivity)wView.getContext()).U().setAccessToken(
                        UserType.VKONTAKTE,
                        token,
                        System.currentTimeMillis() + (Util.isBlank(exp) || !exp.trim().matches("\\d+") ? 3600 : Integer.parseInt(exp))*1000
                );
            }
            // The token is trimmed; the user id is passed as read.
            data = new ExtData(UserType.VKONTAKTE, token.trim(), userId);
        }
        return data;
    }
}
