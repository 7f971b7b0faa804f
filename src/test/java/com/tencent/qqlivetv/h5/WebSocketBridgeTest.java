/*
 * Checks the bridge that lets page script use WebSockets. Script drives sockets through the
 * WebSocketFactory JavaScript interface, and socket events come back to the page as javascript:
 * URLs loaded into the WebView. A Java-WebSocket server on a free local port echoes text and
 * records each open, with its Cookie header, and each close in serverEvents. It also keeps the
 * last connection, so a test can close it from the server side. Socket callbacks run on other
 * threads and reach the page through the main looper, so awaitPageUrl runs that looper by hand
 * until the expected URL appears.
 */
package com.tencent.qqlivetv.h5;

import static com.tencent.qqlivetv.h5.H5Pages.lastLoadedUrl;
import static com.tencent.qqlivetv.h5.H5Pages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.qqlivetv.android_websockets.WebSocketClient;
import com.tencent.qqlivetv.model.account.WebSocket;
import com.tencent.qqlivetv.model.account.WebSocketFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebSocketBridgeTest {
	/**
	 * The queue holds at most 16 events, and add throws if more pile up without being polled.
	 */
	private final BlockingQueue<String> serverEvents = new ArrayBlockingQueue<String>(16);
	private final CountDownLatch started = new CountDownLatch(1);
	private WebSocketServer server;
	/**
	 * Set on the server's thread when a client connects, so the last connection wins.
	 */
	private org.java_websocket.WebSocket serverSide;
	private ActivityController<H5BrowserActivity> controller;
	private WebSocketFactory factory;

	@Before
	public void setUp() throws Exception {
		server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			@Override
			public void onOpen(org.java_websocket.WebSocket conn, ClientHandshake handshake) {
				serverSide = conn;
				serverEvents.add("open Cookie=" + handshake.getFieldValue("Cookie"));
			}

			@Override
			public void onMessage(org.java_websocket.WebSocket conn, String message) {
				// Echoes the text, so a sent "hi" comes back to the page as an onmessage event
				// with data hi.
				conn.send(message);
			}

			@Override
			public void onClose(org.java_websocket.WebSocket conn, int code, String reason, boolean remote) {
				serverEvents.add("close");
			}

			@Override
			public void onError(org.java_websocket.WebSocket conn, Exception ex) {
			}

			@Override
			public void onStart() {
				started.countDown();
			}
		};
		server.start();
		// start returns before the socket is bound. Waiting for onStart makes getPort give the
		// bound port, and setup fails after 5 s.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		controller = H5Pages.openAtSdk("http://127.0.0.1:9/h5/socket", 18);
		factory = (WebSocketFactory) shadowOf(webView()).getJavascriptInterface("WebSocketFactory");
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** Runs the main looper's tasks one at a time until the page is given a URL that starts with prefix. */
	private static void awaitPageUrl(String prefix) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Checks after every single task, since a later task may load another URL over the wanted
		// one. After about 500 rounds of 10 ms sleeps the assertEquals fails and shows the last
		// URL.
		for (int i = 0; i < 500; i++) {
			while (!looper.isIdle()) {
				looper.runOneTask();
				if (lastLoadedUrl().startsWith(prefix)) {
					return;
				}
			}
			Thread.sleep(10);
		}
		assertEquals(prefix, lastLoadedUrl());
	}

	/** The page URL of a socket event, up to its data. */
	private static String event(String name, WebSocket socket, String data) {
		// The data quote is left open so that a prefix can match data not known in advance, such
		// as an error message. Callers append "'})" when the data is known, so onmessage with hi
		// ends in "data":'hi'}).
		return "javascript:WebSocket." + name + "({\"_target\":\"" + socket.getId() + "\",\"data\":'" + data;
	}

	@Test
	public void pageSocketOpensSendsAndCloses() throws Exception {
		WebSocket socket = factory.getInstance("ws://127.0.0.1:" + server.getPort() + "/");
		socket.connect();
		awaitPageUrl(event("onopen", socket, "") + "'})");
		// The bridge must send the cookie session=abcd on the handshake.
		assertEquals("open Cookie=session=abcd", serverEvents.poll(5, TimeUnit.SECONDS));
		socket.send("hi");
		awaitPageUrl(event("onmessage", socket, "hi") + "'})");
		// A close from the server side must reach the page as onclose with empty data.
		serverSide.close();
		awaitPageUrl(event("onclose", socket, "") + "'})");
		assertEquals("close", serverEvents.poll(5, TimeUnit.SECONDS));

		WebSocket second = factory.getInstance("ws://127.0.0.1:" + server.getPort() + "/");
		second.connect();
		awaitPageUrl(event("onopen", second, "") + "'})");
		// Drops the second socket's open event, so the next poll sees only its close.
		serverEvents.poll(5, TimeUnit.SECONDS);
		// Destroying the activity must close the socket that is still open.
		controller.pause().stop().destroy();
		assertEquals("close", serverEvents.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void socketErrorsReachThePageAsOnerror() throws Exception {
		// Nothing is expected to listen on this port, so the connect fails and the page gets
		// onerror with data not known in advance, matched only as a prefix.
		WebSocket socket = factory.getInstance("ws://127.0.0.1:9/");
		socket.connect();
		awaitPageUrl(event("onerror", socket, ""));
		// Takes the listener the bridge gave its client from the private field, so that an error
		// can be raised directly.
		WebSocketClient.Listener listener = ReflectionHelpers.getField(socket, "mListener");
		listener.onError(new Exception());
		// An exception without a message must reach the page with empty data.
		awaitPageUrl(event("onerror", socket, "") + "'})");
	}
}
