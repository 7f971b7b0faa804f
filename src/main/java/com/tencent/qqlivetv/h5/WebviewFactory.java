/*
 * Keeps one shared TvWebview in a static field so the page view can be reused across screens, and
 * records whether the last getWebview call reused it. The view is built on a
 * MutableContextWrapper, so resetWebview and resumeWebview can point it at a new context without
 * recreating it.
 */
package com.tencent.qqlivetv.h5;

import android.content.Context;
import android.content.MutableContextWrapper;

import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

public class WebviewFactory {

	public static TvWebview mWebView = null;
	private static boolean isFromCache = false;
	private static String lastVisitUrl = "";

	/**
	 * notFetchCache true always builds a new view and replaces the cached one; otherwise an
	 * existing cached view is returned.
	 */
	public static TvWebview getWebview(Context context, boolean notFetchCache) {
		TvLog.i("WebviewFactory", "getWebview");
		if (mWebView == null || notFetchCache) {
			MutableContextWrapper contextWrapper = new MutableContextWrapper(context);
			mWebView = new TvWebview(contextWrapper);
			isFromCache = false;
		} else {
			isFromCache = true;
		}
		return mWebView;
	}

	public static boolean isWeviewFromCache() {
		return isFromCache;
	}

	public static String getLastVisitUrl() {
		return lastVisitUrl;
	}

	public static void setLastVisitUrl(String url) {
		WebviewFactory.lastVisitUrl = url;
	}

	public static void resetWebview(Context context) {
		if (mWebView != null) {
			// The cast holds for views built by getWebview, which always wraps the context this
			// way.
			MutableContextWrapper contextWrapper = (MutableContextWrapper) mWebView.getContext();
			contextWrapper.setBaseContext(context);
		}
	}

	public static void resumeWebview(Context context) {
		if (mWebView != null) {
			MutableContextWrapper contextWrapper = (MutableContextWrapper) mWebView.getContext();
			contextWrapper.setBaseContext(context);
		}
	}

}
