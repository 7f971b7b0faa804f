/*
 * Checks that the H5 browser serves its page through a Sonic session. A local HTTP server numbers
 * its replies, so the body and the request count show how often the page was fetched. Each test
 * opens the page through H5Pages and then asks the WebView client to intercept requests. The
 * page's own URL should get the fetched page, and another URL or a failed fetch should get null.
 * One test starts H5PreloadService first and then checks that opening the page does not fetch it a
 * second time.
 */
package com.tencent.qqlivetv.h5;

import static com.tencent.qqlivetv.h5.H5Pages.lastLoadedUrl;
import static com.tencent.qqlivetv.h5.H5Pages.open;
import static com.tencent.qqlivetv.h5.H5Pages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;
import com.tencent.qqlivetv.sonicImp.SonicJavaScriptInterface;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SonicTest {
	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 means
		// the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Each request gets the next number, so "page 1" in a body proves it came from the
			// first fetch, and requests counts every fetch.
			byte[] body = ("<html>page " + requests.incrementAndGet() + "</html>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// The length is sent up front, so the reply has a fixed length and ends when the
			// stream closes.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static String body(WebResourceResponse response) throws Exception {
		return new String(response.getData().readAllBytes(), response.getEncoding());
	}

	@Test
	public void pageIsServedFromTheSessionAndReportedAsSonicCache() throws Exception {
		String url = url("/sonic");
		ActivityController<H5BrowserActivity> controller = open(url, false);
		assertEquals(url, lastLoadedUrl());
		WebResourceResponse response = H5Pages.client().shouldInterceptRequest(webView(), url);
		// The server sent "text/html; charset=utf-8", so the MIME type must come back with the
		// charset split off.
		assertEquals("text/html", response.getMimeType());
		assertEquals("<html>page 1</html>", body(response));
		// A URL other than the page's own is not intercepted and is left to the WebView.
		assertNull(H5Pages.client().shouldInterceptRequest(webView(), url("/other.js")));
		H5Pages.finishLoad(url);

		SonicJavaScriptInterface sonic = (SonicJavaScriptInterface) shadowOf(webView()).getJavascriptInterface("sonic");
		// The interface reports the intent's timestamps as JSON, and both must equal the extras of
		// the same names, luanchTime included as it stands.
		JSONObject times = new JSONObject(sonic.getLoadTimes());
		Intent intent = controller.get().getIntent();
		assertEquals(intent.getLongExtra("loadUrlTime", 0), times.getLong("loadUrlTime"));
		assertEquals(intent.getLongExtra("luanchTime", 0), times.getLong("luanchTime"));

		controller.pause().stop().destroy();
		// The flag is static, so it can still be read after the activity is destroyed.
		assertTrue(H5BrowserActivity.isFromSonicCache);
	}

	@Test
	public void preloadedPageIsServedFromThePrefetchedBytes() throws Exception {
		String url = url("/preload");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), H5PreloadService.class).putExtra("actionurl", url);
		// The flags are 0 and the start id is 1; the service must have made its preload session by
		// the time startCommand returns.
		Robolectric.buildService(H5PreloadService.class, intent).create().startCommand(0, 1);
		assertNotNull(H5PreloadService.preloadSonicSession);
		// Waits up to 500 × 10 ms, about 5 s, for the prefetch request to reach the server before
		// the page opens.
		for (int i = 0; i < 500 && requests.get() == 0; i++) {
			Thread.sleep(10);
		}
		open(url, false);
		assertEquals("<html>page 1</html>", body(H5Pages.client().shouldInterceptRequest(webView(), url)));
		// There is still only one request, so opening the page reused the preloaded bytes instead
		// of fetching again.
		assertEquals(1, requests.get());
	}

	@Test
	public void failedPrefetchIsLeftToTheWebView() {
		// The test needs nothing listening on this port, so that the prefetch fails.
		String url = "http://127.0.0.1:9/sonic-closed";
		open(url, false);
		// A failed prefetch gives null, and the WebView is left to load the URL itself.
		assertNull(H5Pages.client().shouldInterceptRequest(webView(), url));
	}
}
