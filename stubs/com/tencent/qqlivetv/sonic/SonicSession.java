package com.tencent.qqlivetv.sonic;

import android.webkit.WebResourceResponse;

import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Stand-in for a Sonic session of the small page prefetcher in this folder: it serves its URL
 * from the bytes that the engine fetched ahead of the WebView.
 */
public class SonicSession {
	private static final String TAG = "SonicSession";
	private final SonicEngine engine;
	private final String url;
	private final Future<SonicEngine.CachedPage> page;
	private SonicSessionClient sessionClient;
	private volatile boolean destroyed = false;

	SonicSession(SonicEngine engine, String url, Future<SonicEngine.CachedPage> page) {
		this.engine = engine;
		this.url = url;
		this.page = page;
	}

	public boolean bindClient(SonicSessionClient client) {
		if (sessionClient != null) {
			return false;
		}
		sessionClient = client;
		client.bindSession(this);
		return true;
	}

	public SonicSessionClient getSessionClient() {
		return sessionClient;
	}

	void onClientReady() {
		sessionClient.loadUrl(url);
	}

	WebResourceResponse onClientRequestResource(String requestUrl) {
		if (destroyed || !url.equals(requestUrl)) {
			return null;
		}
		try {
			SonicEngine.CachedPage cached = page.get();
			engine.getRuntime().notifySuccess(url);
			TvLog.i(TAG, "served from the prefetched bytes : " + url);
			return new WebResourceResponse(cached.mimeType, cached.encoding, new ByteArrayInputStream(cached.data));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			TvLog.e(TAG, "prefetch failed : " + url + ", " + e.getCause());
			engine.removeCachedPage(url, page);
		}
		return null;
	}

	public void destroy() {
		destroyed = true;
	}
}
