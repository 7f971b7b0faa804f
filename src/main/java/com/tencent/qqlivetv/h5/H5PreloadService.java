/*
 * Prepares a Sonic session for a URL before the page that needs it opens, and keeps at most one
 * such session in a static field. Binding returns a plain Binder, so clients get a live connection
 * but no API.
 */
package com.tencent.qqlivetv.h5;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.tencent.qqlivetv.plugincenter.proxy.TvLog;
import com.tencent.qqlivetv.sonic.SonicConfig;
import com.tencent.qqlivetv.sonic.SonicEngine;
import com.tencent.qqlivetv.sonic.SonicSession;
import com.tencent.qqlivetv.sonic.SonicSessionConfig;
import com.tencent.qqlivetv.sonicImp.SonicRuntimeImpl;

/**
 * The H5 service of the web process. Started with the extra "actionurl", it creates a Sonic
 * session for that URL ahead of the page, so that the page opened next is served from it. Its
 * binder is the one H5TVAPIClinetProxy binds.
 */
public class H5PreloadService extends Service {
	private static final String TAG = "H5PreloadService";
	/**
	 * Public and static, so code in the same process can take the prepared session. Each start
	 * with a URL destroys the old session before replacing it.
	 */
	public static SonicSession preloadSonicSession = null;
	private final IBinder mBinder = new Binder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent == null ? null : intent.getStringExtra("actionurl");
		TvLog.i(TAG, "onStartCommand url : " + url);
		if (!TextUtils.isEmpty(url)) {
			// Creates the process-wide engine on the first start only; later starts reuse it.
			if (!SonicEngine.isGetInstanceAllowed()) {
				SonicEngine.createInstance(new SonicRuntimeImpl(getApplication()), new SonicConfig.Builder().build());
			}
			if (preloadSonicSession != null) {
				preloadSonicSession.destroy();
			}
			preloadSonicSession = SonicEngine.getInstance().createSession(url, new SonicSessionConfig.Builder().build());
		}
		// Not sticky, so if the process is killed, the service is not restarted only to receive a
		// null intent.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
