/*
 * Backs one socket connection used from page script: script calls connect, send, close and getId,
 * and events from the underlying WebSocketClient go back to the page by loading a javascript: URL.
 * That URL calls WebSocket.onopen, onmessage, onclose or onerror, with this object's id as
 * _target. Listener callbacks are posted to the WebView's thread, and each posted task reads
 * appView again, so once close clears it no more events reach the page. Sends run off the calling
 * thread on the app's thread pool.
 */
package com.tencent.qqlivetv.model.account;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.qqlivetv.android_websockets.WebSocketClient;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.message.BasicNameValuePair;

public class WebSocket implements Runnable{
	private static final String TAG = "WebSocket";

	public static enum Draft {
		DRAFT75, DRAFT76, DRAFT17
	}

	public static final int DEFAULT_PORT = 80;

	private URI uri;
	private WebSocketClient webSocketClient;
	private Draft draft;
	private String id;
	private String url;

	private int port;
	private String host;
	private String scheme;

	private static String BLANK_MESSAGE = "";
	private static String EVENT_ON_OPEN = "onopen";
	private static String EVENT_ON_MESSAGE = "onmessage";
	private static String EVENT_ON_CLOSE = "onclose";
	private static String EVENT_ON_ERROR = "onerror";

	private WebView appView;

	protected WebSocket(WebView view, URI url, Draft draft, String id,
			String urlStr) {
		appView = view;
		uri = url;
		this.draft = draft;
		this.id = id;
		port = uri.getPort();
		if (port == -1)
			port = DEFAULT_PORT;

		host = uri.getHost();
		scheme = uri.getScheme();
		this.url = urlStr;

		TvLog.i(TAG, "WebSocket port : " + port + ", host : " + host + ", scheme : " + scheme + ", url : " + this.url);

		List<BasicNameValuePair> extraHeaders = Arrays.asList(
		        new BasicNameValuePair("Cookie", "session=abcd")
		);

		webSocketClient = new WebSocketClient(uri, mListener, extraHeaders);
		// use the platform's default certificate checks
		TrustManager[] tm = null;
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			tm = factory.getTrustManagers();
		} catch (GeneralSecurityException e) {
			TvLog.e(TAG, "default trust managers unavailable " + e);
		}
		// Called on the class, so it sets the trust managers for WebSocketClient as a whole, not
		// just this instance; tm stays null if the default factory fails.
		WebSocketClient.setTrustManagers(tm);
	}

	@JavascriptInterface
	public Thread connect() throws IOException {
		TvLog.i(TAG, "connect.");
		webSocketClient.connect();

		return null;
	}

	@Override
	@JavascriptInterface
	public void run() {
	}

	@JavascriptInterface
	public void close() {
		TvLog.i(TAG, "close.");
		if (webSocketClient != null) {
			webSocketClient.disconnect();
		}
		// Dropping the view makes later listener events return early or skip loadUrl.
		if (appView != null) {
			appView = null;
		}
	}

	@JavascriptInterface
	public void send(final String text) {
		TvLog.i(TAG, "send.text=" + text);
		// Runs on the thread pool; text sent before the connection opens, or after it drops, is
		// discarded rather than queued.
		AppToolsProxy.getInstance().threadPoolExecute(new Runnable() {

			@Override
			public void run() {
				if(webSocketClient.isConnected()){
					webSocketClient.send(text);
				}
			}
		});
	}

	@JavascriptInterface
	public String getId() {
		return id;
	}

	@JavascriptInterface
	private String buildJavaScriptData(String event, String data) {
		String escapedData = escapeJavaScriptString(data); // escape for a single-quoted javascript string
		String command = "javascript:WebSocket." + event
				+ "({\"_target\":\"" + id + "\",\"data\":'" + escapedData
				+ "'})";
		TvLog.i(TAG, "buildJavaScriptData::_d: " + command);
		return command;

	}

	/**
	 * Turns backslash, both quote marks, percent, angle brackets, control characters, DEL and the
	 * line and paragraph separators into four-hex-digit unicode escapes, so none of them appears
	 * literally in the quoted string or the javascript: URL; an apostrophe, for example, becomes
	 * the escape for 0027.
	 */
	private static String escapeJavaScriptString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
					|| c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Each callback returns early when appView is already null; otherwise it posts its work to the
	 * view's thread, because WebView methods such as loadUrl must run there.
	 */
	private WebSocketClient.Listener mListener = new WebSocketClient.Listener() {
		@Override
		@JavascriptInterface
		public void onMessage(final byte[] data) {
			TvLog.i(TAG, "onMessage data :" + data.toString());
			final WebView view = appView;
			if(view == null){
				return;
			}
			view.post(new Runnable() {

				@Override
				public void run() {
					if (appView != null) {
						// The bytes are decoded with the platform default charset.
						appView.loadUrl(buildJavaScriptData(EVENT_ON_MESSAGE, new String(data)));
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void onMessage(final String message) {
			TvLog.i(TAG, "onMessage message : " + message);
			final WebView view = appView;
			if(view == null){
				return;
			}
			view.post(new Runnable() {

				@Override
				public void run() {
					if (appView != null) {
						appView.loadUrl(buildJavaScriptData(EVENT_ON_MESSAGE, message));
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void onError(final Exception error) {
			TvLog.i(TAG, "onMessage onError : " + error.getMessage());
			final WebView view = appView;
			if(view == null){
				return;
			}
			view.post(new Runnable() {

				@Override
				public void run() {
					// An exception without a message reaches the page as an empty string.
					String t  = "";
					if(error != null && error.getMessage() != null){
						t = error.getMessage();
					}
					if (appView != null) {
						appView.loadUrl(buildJavaScriptData(EVENT_ON_ERROR, t));
					}
					TvLog.i(TAG, "onError." + "t=" + t);
				}
			});
		}

		@Override
		@JavascriptInterface
		public void onDisconnect(int code, String reason) {
			TvLog.i(TAG, "onMessage onDisconnect code : " + code + ", reason : " + reason);
			final WebView view = appView;
			if(view == null){
				return;
			}
			view.post(new Runnable() {

				@Override
				public void run() {
					if (appView != null) {
						// The close code and reason are only logged; the page receives empty data.
						appView.loadUrl(buildJavaScriptData(EVENT_ON_CLOSE, BLANK_MESSAGE));
					}
					TvLog.i(TAG, "onClose." );
				}
			});
		}

		@Override
		@JavascriptInterface
		public void onConnect() {
			TvLog.i(TAG, "onConnect");
			final WebView view = appView;
			if(view == null){
				return;
			}
			view.post(new Runnable() {

				@Override
				public void run() {
					if (appView != null) {
						appView.loadUrl(buildJavaScriptData(EVENT_ON_OPEN, BLANK_MESSAGE));
					}
					TvLog.i(TAG, "onopen." );
				}
			});
		}

	};
}
