/*
 * Test helpers that start H5BrowserActivity through Robolectric with fixed extras, then drive its
 * WebView by hand, since Robolectric's WebView does not load pages itself.
 */
package com.tencent.qqlivetv.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Opens H5BrowserActivity as Robolectric starts it, and plays the WebView's part in tests.
 */
final class H5Pages {

	static ActivityController<H5BrowserActivity> open(String url, boolean backIntent) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5BrowserActivity.class)
				.putExtra("actionurl", url)
				.putExtra("cookie", "a=1;b=2")
				.putExtra("luanchTime", SystemClock.elapsedRealtime())
				.putExtra("backIntent", backIntent);
		// setup() runs create, start, resume and visible, so loadUrl has already been called when
		// this returns.
		return Robolectric.buildActivity(H5BrowserActivity.class, intent).setup();
	}

	/** Opens the page as a device of the given API level would. */
	static ActivityController<H5BrowserActivity> openAtSdk(String url, int sdk) {
		int real = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		try {
			return open(url, false);
		} finally {
			// Restored in finally, so a failed open does not leave later tests on the faked level.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", real);
		}
	}

	static WebView webView() {
		// The inner WebView of the shared TvWebview, which the shadows inspect.
		return WebviewFactory.mWebView.getChildWebView();
	}

	static WebViewClient client() {
		return shadowOf(webView()).getWebViewClient();
	}

	static void finishLoad(String url) {
		// Started comes before finished, the order in which a real load reports them.
		client().onPageStarted(webView(), url, null);
		client().onPageFinished(webView(), url);
	}

	static String lastLoadedUrl() {
		return shadowOf(webView()).getLastLoadedUrl();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(Activity activity, String name) {
		// getIdentifier returns 0 for an unknown name, and no view is found for that id.
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}
}
