package com.tencent.qqlivetv.sonic;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for the Sonic engine, whose maker's code is not to be had: a small page prefetcher.
 * createSession fetches the URL over HTTP on a worker thread into this engine's memory cache,
 * where later sessions for the same URL find it.
 */
public class SonicEngine {
	private static SonicEngine sInstance;
	private final SonicRuntime runtime;
	private final ExecutorService fetchPool = Executors.newCachedThreadPool();
	private final Map<String, Future<CachedPage>> cache = new ConcurrentHashMap<String, Future<CachedPage>>();

	static class CachedPage {
		String mimeType = "text/html";
		String encoding = "utf-8";
		byte[] data;
	}

	private SonicEngine(SonicRuntime runtime) {
		this.runtime = runtime;
	}

	public static synchronized boolean isGetInstanceAllowed() {
		return sInstance != null;
	}

	public static synchronized SonicEngine createInstance(SonicRuntime runtime, SonicConfig config) {
		if (sInstance == null) {
			sInstance = new SonicEngine(runtime);
		}
		return sInstance;
	}

	public static synchronized SonicEngine getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("SonicEngine createInstance has not run");
		}
		return sInstance;
	}

	public SonicRuntime getRuntime() {
		return runtime;
	}

	public synchronized SonicSession createSession(String url, SonicSessionConfig config) {
		Future<CachedPage> page = cache.get(url);
		if (page == null) {
			page = fetchPool.submit(fetch(url));
			cache.put(url, page);
		}
		return new SonicSession(this, url, page);
	}

	void removeCachedPage(String url, Future<CachedPage> page) {
		cache.remove(url, page);
	}

	private static Callable<CachedPage> fetch(final String url) {
		return new Callable<CachedPage>() {
			@Override
			public CachedPage call() throws Exception {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				try {
					CachedPage page = new CachedPage();
					String contentType = connection.getContentType();
					InputStream in = connection.getInputStream();
					page.data = in.readAllBytes();
					in.close();
					if (contentType != null) {
						String[] parts = contentType.split(";");
						page.mimeType = parts[0].trim();
						for (String part : parts) {
							if (part.trim().startsWith("charset=")) {
								page.encoding = part.trim().substring("charset=".length());
							}
						}
					}
					return page;
				} finally {
					connection.disconnect();
				}
			}
		};
	}
}
