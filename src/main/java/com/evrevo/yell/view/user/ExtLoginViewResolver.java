/*
 * Hosts an external login page in a WebView. setupView takes an ExtLoginWebClient, keeps its
 * callback, installs it as the page client and loads its URL. The close button and a
 * page-initiated window close both report a null ExtData through that callback, and page load
 * progress drives a progress bar.
 */
package com.evrevo.yell.view.user;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evrevo.yell.R;
import com.evrevo.yell.SimpleCallback;
import com.evrevo.yell.model.user.ExtData;
import com.evrevo.yell.view.ContentViewResolver;

public class ExtLoginViewResolver
extends ContentViewResolver<ExtLoginWebClient> {

	/**
	 * Taken from the client in setupView; until then closing the view reports nothing.
	 */
	private SimpleCallback<Pair<View, ExtData>> callback;

	public ExtLoginViewResolver() {
		super(R.id.ext_login_layout, R.layout.ext_login);
	}
	@Override
	public void initializeView(ViewGroup viewGroup) {

		viewGroup.findViewById(R.id.ext_login_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View btn) {
				closeView(btn);
			}
		});

		WebView web = (WebView) viewGroup.findViewById(R.id.ext_login_webview);

		web.getSettings().setBuiltInZoomControls(false);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setAppCacheEnabled(false);

		web.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView wView, int progress) {
				// Looks up the progress bar through the content view that contains the WebView.
				ViewGroup vg = getContentView(wView);
				ProgressBar progressBar = (ProgressBar)vg.findViewById(R.id.ext_progress_bar);
				progressBar.setProgress(progress);
			}
			// Called when the page script closes its window; treated like pressing the close
			// button.
			public void onCloseWindow(WebView wView) {
				closeView(wView);
			}
		});
	}

	@Override
	public void populateView(ExtLoginWebClient object,
			ViewGroup viewGroup, boolean structural) { /* NOOP */ }

	@Override
	public void setupView(ViewGroup view,
			Bundle anchor, ExtLoginWebClient client) {
		// A null client leaves the current page untouched.
		if( client != null ) {
			callback = client.callback;
			WebView web = (WebView) view.findViewById(R.id.ext_login_webview);
			// Clears what was previously shown before the new client loads its URL.
			web.clearView();
			web.setWebViewClient(client);
			web.loadUrl(client.getLoadUrl());
		}
	}

	private void closeView(View child) {
		if( callback != null ) {
			// A null ExtData tells the callback the login ended without user data.
			callback.execute( Pair.create(child, (ExtData)null) );
		}
	}
}
