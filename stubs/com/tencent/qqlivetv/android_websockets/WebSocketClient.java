package com.tencent.qqlivetv.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the android_websockets WebSocketClient, with the members WebSocket calls; it hands
 * the work on to Java-WebSocket. The extra headers go on the handshake, and the trust managers
 * serve wss connections.
 */
public class WebSocketClient {
	private static TrustManager[] sTrustManagers;
	private final org.java_websocket.client.WebSocketClient mClient;

	public interface Listener {
		void onConnect();

		void onMessage(String message);

		void onMessage(byte[] data);

		void onDisconnect(int code, String reason);

		void onError(Exception error);
	}

	public WebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
		Map<String, String> headers = new HashMap<String, String>();
		if (extraHeaders != null) {
			for (BasicNameValuePair header : extraHeaders) {
				headers.put(header.getName(), header.getValue());
			}
		}
		mClient = new org.java_websocket.client.WebSocketClient(uri, headers) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				listener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				listener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				listener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception ex) {
				listener.onError(ex);
			}
		};
	}

	public static void setTrustManagers(TrustManager[] tm) {
		sTrustManagers = tm;
	}

	public void connect() {
		if ("wss".equals(mClient.getURI().getScheme())) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, sTrustManagers, null);
				mClient.setSocketFactory(context.getSocketFactory());
			} catch (GeneralSecurityException e) {
				mClient.onError(e);
				return;
			}
		}
		mClient.connect();
	}

	public void disconnect() {
		mClient.close();
	}

	public void send(String text) {
		mClient.send(text);
	}

	public boolean isConnected() {
		return mClient.isOpen();
	}
}
