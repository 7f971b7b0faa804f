package com.tencent.qqlivetv.sonic;

import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

/**
 * Stand-in for the Sonic session client: the WebView's side of a session of the small page
 * prefetcher in this folder. The app's subclass loads URLs into its WebView.
 */
public abstract class SonicSessionClient {
	private SonicSession session;

	void bindSession(SonicSession session) {
		this.session = session;
	}

	/** The WebView is ready: the session has it load the session's URL. */
	public void clientReady() {
		session.onClientReady();
	}

	/** A WebResourceResponse with the prefetched bytes for the session's URL, else null. */
	public Object requestResource(String url) {
		return session.onClientRequestResource(url);
	}

	public void pageFinish(String url) {
		TvLog.i("SonicSessionClient", "pageFinish url : " + url);
	}

	public abstract void loadUrl(String url);
}
