/*
 * Passes Sonic's load request on to a WebView. bindWebView must be called first, or loadUrl throws
 * a NullPointerException.
 */
package com.tencent.qqlivetv.sonicImp;

import android.webkit.WebView;

import com.tencent.qqlivetv.sonic.SonicSessionClient;

/**
 * The app's Sonic session client: loads the session's URL into the WebView bound to it.
 */
public class SonicSessionClientImpl extends SonicSessionClient {
	private WebView mWebView;

	public void bindWebView(WebView webView) {
		mWebView = webView;
	}

	@Override
	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
}
