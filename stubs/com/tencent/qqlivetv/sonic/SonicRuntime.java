package com.tencent.qqlivetv.sonic;

import android.content.Context;

/**
 * Stand-in for the Sonic runtime: the app's side of the small page prefetcher in this folder. A
 * session tells it when it served its URL from the prefetched bytes.
 */
public abstract class SonicRuntime {
	protected final Context context;

	public SonicRuntime(Context context) {
		this.context = context;
	}

	public abstract void notifySuccess(String url);

	public abstract boolean isNotifySuccess(String url);
}
