/*
 * Records which URLs Sonic reported as served from prefetched data, so that later code can ask
 * about any URL.
 */
package com.tencent.qqlivetv.sonicImp;

import android.app.Application;

import com.tencent.qqlivetv.sonic.SonicRuntime;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's Sonic runtime: remembers the URLs that a session served from its prefetched bytes.
 */
public class SonicRuntimeImpl extends SonicRuntime {
	/**
	 * Synchronized so that adds and lookups from different threads do not race. A URL reported
	 * twice is stored once, and no entry is ever removed.
	 */
	private final Set<String> mServedUrls = Collections.synchronizedSet(new HashSet<String>());

	public SonicRuntimeImpl(Application application) {
		super(application);
	}

	@Override
	public void notifySuccess(String url) {
		mServedUrls.add(url);
	}

	@Override
	public boolean isNotifySuccess(String url) {
		return mServedUrls.contains(url);
	}
}
