/*
 * Runs H5BrowserActivity once from the command line under Robolectric, fetches the page itself and
 * feeds the result back as WebView callbacks. It prints what the screen would show before and
 * after the load. A Sonic response is used when the client intercepts the URL; otherwise the page
 * is fetched over the network. Any fetch failure is reported as a connection error, so the error
 * screen is what gets printed.
 */
package com.tencent.qqlivetv.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, with Robolectric as the host:
 * mvn -q test -Dtest=H5BrowserLauncher -Durl=http://127.0.0.1:8000/ -Dcookie='a=1;b=2'
 * It starts H5BrowserActivity with those extras as Android would, prints the log, plays the
 * WebView's part for the loaded URL, prints what the screen shows and finishes the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class H5BrowserLauncher {

	@Test
	public void launch() {
		// Sends Android log output to the console, so the activity's log lines appear in the run.
		ShadowLog.stream = System.out;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5BrowserActivity.class)
				.putExtra("actionurl", System.getProperty("url", "http://127.0.0.1:8000/"))
				.putExtra("cookie", System.getProperty("cookie", ""))
				.putExtra("luanchTime", SystemClock.elapsedRealtime());
		// setup() drives the activity to resumed, so the page URL has already been handed to the
		// WebView at this point.
		ActivityController<H5BrowserActivity> controller = Robolectric.buildActivity(H5BrowserActivity.class, intent).setup();
		WebView webView = WebviewFactory.mWebView.getChildWebView();
		String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("== Loaded URL: " + url);
		System.out.println("== Cookie for the URL: " + CookieManager.getInstance().getCookie(url));
		printScreen(controller.get());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		WebResourceResponse response = client.shouldInterceptRequest(webView, url);
		try {
			InputStream page = response != null ? response.getData() : new URL(url).openStream();
			// The whole body is read before success is reported, so a page that fails partway
			// counts as an error.
			System.out.println("== Page: " + page.readAllBytes().length + " bytes, "
					+ (response != null ? "answered by Sonic" : "fetched by the WebView"));
			client.onPageStarted(webView, url, null);
			client.onPageFinished(webView, url);
		} catch (IOException e) {
			// Any read failure becomes WebViewClient.ERROR_CONNECT, the same as a refused
			// connection.
			client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.toString(), url);
		}
		// Lets posted UI updates run before the second screen print.
		shadowOf(Looper.getMainLooper()).idle();
		printScreen(controller.get());
		controller.get().finish();
		// Finishing and then destroying makes the activity send its load report before the run
		// ends.
		controller.pause().stop().destroy();
	}

	private static void printScreen(Activity activity) {
		View bar = H5Pages.find(activity, "base_preparing_progress_bar");
		System.out.println("== Screen: loading bar " + (bar.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		for (String name : new String[] {"base_error_text", "base_error_extra_text"}) {
			TextView text = (TextView) H5Pages.find(activity, name);
			// A name the layout lacks gives null, and hidden texts are skipped.
			if (text != null && text.getVisibility() == View.VISIBLE) {
				System.out.println("== Screen: " + name + ": " + text.getText());
			}
		}
	}
}
