/*
 * Lets a page owner follow one load from start to finish or error, watch progress and URL
 * overrides, and answer resource requests itself instead of the network.
 */
package com.tencent.qqlivetv.h5;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Receives the page, progress and error events of a TvWebview, and may answer its resource
 * requests.
 */
public interface IWebUIClient {

	/** A response for the request, or null to let the WebView fetch it itself. */
	WebResourceResponse doIntercept(WebView view, String url);

	void onPageLoadStarted(String url);

	void onPageLoadFinished(String url);

	void onProgressChanged(int progress);

	void overrideUrlLoading(String url);

	void onReceivedError(int errorCode, String description, String failingUrl);
}
