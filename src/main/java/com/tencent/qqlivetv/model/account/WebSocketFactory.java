/*
 * Creates WebSockets when the page asks for them and tracks them in one list, so that a single
 * closeSocket call closes them all.
 */
package com.tencent.qqlivetv.model.account;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The "WebSocketFactory" page object: makes a WebSocket for the page's script and keeps it, so
 * that closeSocket can close every one it made.
 */
public class WebSocketFactory {
	private static final String TAG = "WebSocketFactory";
	private final WebView appView;
	private final String name;
	/**
	 * Guarded by itself, because getInstance runs on the WebView's JavaScript bridge thread while
	 * closeSocket may run on another thread.
	 */
	private final List<WebSocket> mSockets = new ArrayList<WebSocket>();

	public WebSocketFactory(WebView appView, String name) {
		this.appView = appView;
		this.name = name;
	}

	@JavascriptInterface
	public WebSocket getInstance(String url) {
		TvLog.i(TAG, "getInstance " + name + " url : " + url);
		try {
			// Each socket gets a random "WEBSOCKET." id. A malformed URL returns null to the
			// script instead of throwing into it.
			WebSocket socket = new WebSocket(appView, new URI(url), WebSocket.Draft.DRAFT17,
					"WEBSOCKET." + UUID.randomUUID(), url);
			synchronized (mSockets) {
				mSockets.add(socket);
			}
			return socket;
		} catch (URISyntaxException e) {
			TvLog.e(TAG, "getInstance bad url " + e);
			return null;
		}
	}

	public void closeSocket() {
		synchronized (mSockets) {
			for (WebSocket socket : mSockets) {
				socket.close();
			}
			// Cleared so that a second closeSocket does not close the same sockets again.
			mSockets.clear();
		}
	}
}
