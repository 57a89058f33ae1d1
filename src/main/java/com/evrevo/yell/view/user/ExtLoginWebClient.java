/*
 * WebViewClient base for an external login flow. Every navigation goes through processUrl, where
 * the subclass decides which URL carries the login result and extracts user data from it. Success
 * passes the ExtData to the callback; failure shows a centred toast and passes null. Any other URL
 * is loaded in the same WebView.
 */
package com.evrevo.yell.view.user;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evrevo.yell.R;
import com.evrevo.yell.SimpleCallback;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.user.ExtData;

public abstract class ExtLoginWebClient extends WebViewClient {

	private final String loadUrl;
	/**
	 * Package-visible so ExtLoginViewResolver can reuse it for its close handling.
	 */
	final SimpleCallback<Pair<View, ExtData>> callback;

	public ExtLoginWebClient(
			String loadUrl,
			SimpleCallback<Pair<View, ExtData>> callback) {
		this.loadUrl = loadUrl;
		this.callback = callback;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Always returns true, so navigation is never left to the WebView's default handling; URLs
		// that were not consumed are loaded here instead.
		if( !processUrl(view, url) ) {
			view.loadUrl(url);
		}
		return true;
	}
	final String getLoadUrl() {
		return loadUrl;
	}
	protected final boolean processUrl(WebView view, String url) {
		boolean retval = false;
		if( isMatchingUrl(url, view.getResources()) ) {
			Uri uri = Uri.parse(
					url.contains("#") && url.indexOf("#") < url.length() - 1?
							url.replace("#", "?") : url);
			// A matching URL with no query returns false, so it is simply loaded.
			if( uri != null && uri.isHierarchical() && uri.getQuery() != null ) {
				// One-element array used as an out-parameter for the subclass's error message.
				String[] error = new String[1];
				ExtData ed = extractUserData(uri, view, error);
				if( ed != null ) {
					retval = true;
					callback.execute( Pair.create(view, ed) );
				} else {
					if( Util.isBlank(error[0]) ) {
						// Falls back to a generic failure message when the subclass gave none.
						error[0] = view.getResources().getString(R.string.auth_failed);
					}
					retval = errorCloseView(view, error[0]);
				}
			}
		}
		return retval;
	}
	protected final boolean errorCloseView(WebView v, String comment) {
		Toast message = Toast.makeText(v.getContext(), comment, Toast.LENGTH_SHORT);
		message.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		message.show();
		callback.execute(Pair.create(v, (ExtData)null));
		// Returning true marks the URL as consumed, so it is not loaded.
		return true;
	}
	protected abstract boolean isMatchingUrl(String url, Resources resources);
	protected abstract ExtData extractUserData(Uri uri, WebView webView, String[] loginError);
}
