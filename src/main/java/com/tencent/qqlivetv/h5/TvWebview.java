/*
 * Hosts one WebView inside a FrameLayout, sets it up for script-driven pages, and passes its page,
 * error, request-interception and progress callbacks to an IWebUIClient registered through
 * setUIClient. The constructors build and configure the WebView, so every other method can use
 * mWebView directly. setCookie clears the whole cookie store through removeCookie before it
 * writes. That call also creates the CookieSyncManager that setCookie syncs later. The isDetached
 * flag is set when the view leaves its window, and callers can also set it; while it is set,
 * finish and progress events do not reach the client.
 */
package com.tencent.qqlivetv.h5;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.qqlivetv.model.account.WebSocketFactory;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import java.net.MalformedURLException;
import java.net.URL;

public class TvWebview extends FrameLayout {

	private static String TAG = "TvWebview";
	private WebView mWebView;
	private WebSocketFactory mSocketFactory = null;
	/**
	 * Set by onDetachedFromWindow or setDetached; while true, onPageLoadFinished and
	 * onProgressChanged are not delivered to the client.
	 */
	private boolean isDetached = false;


	public TvWebview (Context context) {
		super(context);
		init(context);
	}

	public TvWebview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TvWebview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(final Context context) {
		initWebview(context);
	}

	private void initWebview(Context context) {
		mWebView = new WebView(context);
		// The colour is looked up by the resource name webview_bg through AppToolsProxy, which
		// maps it to a resource id before getColor reads it.
		mWebView.setBackgroundColor(getResources().getColor(AppToolsProxy.getInstance().getColorResIDByName(context, "webview_bg")));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mWebView, lp);
		// Settings are applied only after the view exists, because they are read from mWebView.
		initWebSetting();
	}

	private void initWebSetting() {
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);

		// On API 17 and 18 a WebSocketFactory is exposed to page scripts as "WebSocketFactory". On
		// other releases no bridge is added and mSocketFactory stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mSocketFactory = new WebSocketFactory(mWebView, "");
			mWebView.addJavascriptInterface(mSocketFactory, "WebSocketFactory");
		}
	}

	public void setCookie(String url, String cookie, Context context) {
		if (!TextUtils.isEmpty(cookie)) {
			removeCookie(context);
			// Fallback domain, used when url cannot be parsed.
			String domain = "web.portal.example";
			try {
				URL u = new URL(url);
				domain = u.getHost();
			} catch (MalformedURLException e) {
				TvLog.e(TAG, "setCookie domain MalformedURLException " + e);
			}
			// The prefix is always http, whatever scheme url had.
			domain = "http://" + domain;
			TvLog.i(TAG, "setCookie domain " + domain);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.setAcceptThirdPartyCookies(mWebView, true);
			}

			//解析并写入，多条中间以分号";"隔开
			String[] cookieArray = cookie.split(";");
			for (int i = 0; i < cookieArray.length; i++) {
				String keyValue = cookieArray[i];
				//写入cookie
				cookieManager.setCookie(domain, keyValue);
			}

			// getInstance works here only because removeCookie above called createInstance;
			// without that call it throws IllegalStateException.
			CookieSyncManager.getInstance().sync();
		}
	}

	@SuppressLint("NewApi")
	public void removeCookie(Context context) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(mWebView, true);
		}
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
		TvLog.i(TAG, "removeCookie");
	}

	/**
	 * Each call replaces both clients; client must be non-null, since every forwarded callback
	 * dereferences it.
	 */
	public void setUIClient(final IWebUIClient client) {
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				client.onPageLoadStarted(url);
				super.onPageStarted(view, url, favicon);
				TvLog.i(TAG, "onPageStarted, url: " + url);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				if (!isDetached) {
					client.onPageLoadFinished(url);
				}
				super.onPageFinished(view, url);
				TvLog.i(TAG, "onPageFinished, url: " + url);
			}
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				TvLog.i(TAG, "onLoadResource, url: " + url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				TvLog.i(TAG, "shouldOverrideUrlLoading,  url = " + url);
				client.overrideUrlLoading(url);
				// Returning false lets the WebView load the URL itself, so the client is only told
				// and cannot cancel navigation here.
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				TvLog.e(TAG, "onReceivedError errorCode = " + errorCode + ", description = " + description + ", failingUrl = " + failingUrl);
				client.onReceivedError(errorCode, description, failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				TvLog.e(TAG, "onReceivedSslError  url : " + error.getUrl() + ", msg : " + error.toString());
				// Cancelling stops the load on any certificate error, and the client gets no
				// callback for it.
				handler.cancel();
			}

			//5.0以上
			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {
				TvLog.i(TAG, "shouldInterceptRequest  url : " + request.getUrl());
				// When doIntercept returns null the WebView fetches the resource itself; a
				// non-null response is served in its place.
				return client.doIntercept(view, request.getUrl().toString());
			}

			//保持兼容5.0以下
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
    				String url) {
				TvLog.i(TAG, "shouldInterceptRequest  url : " + url);
				// Pre-Lollipop route; it delegates the same way with the raw URL string.
				return client.doIntercept(view, url);
            }
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				TvLog.i(TAG, "onProgressChanged, newProgress: " + newProgress);
				super.onProgressChanged(view, newProgress);
				// Progress is logged even when detached, but forwarded only while attached.
				if (!isDetached) {
					client.onProgressChanged(newProgress);
				}
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				TvLog.i(TAG, "consoleMessage, message : " + consoleMessage.message() + ", source : " + consoleMessage.sourceId());
				return super.onConsoleMessage(consoleMessage);
			}
		});
	}

	public WebView getChildWebView() {
		return this.mWebView;
	}

	/**
	 * Lets a caller clear the flag again when an instance is reused, since onDetachedFromWindow
	 * only ever sets it.
	 */
	public void setDetached(boolean detached) {
		isDetached = detached;
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	public void reload() {
		mWebView.reload();
	}

	public void clearHistory() {
		mWebView.clearHistory();
	}

	@SuppressLint("JavascriptInterface")
	public void addJavascriptInterface(Object obj, String interfaceName) {
		// Below API 17 page script reaches every public method of obj, getClass included.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mWebView.addJavascriptInterface(obj, interfaceName);
		}
	}

	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	public void goBack() {
		mWebView.goBack();
	}

	/**
	 * Releases only the socket factory's resources, which exist only on API 17 and 18; the WebView
	 * itself is left as is.
	 */
	public void onDestroy() {
		if (mSocketFactory != null) {
			mSocketFactory.closeSocket();
		}
	}

	public void pauseTimers() {
		mWebView.pauseTimers();
	}

	public void resumeTimers() {
		mWebView.resumeTimers();
	}

	@Override
	public void onDetachedFromWindow() {
		TvLog.i(TAG, "onDetachedFromWindow");
        isDetached = true;
		super.onDetachedFromWindow();
	}

}
