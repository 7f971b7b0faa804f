package com.tencent.qqlivetv.plugincenter.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the host app's tools: resource ids by name, toasts, one shared thread pool, the
 * app's settings and the table of pages open in other processes.
 */
public class AppToolsProxy {
	private static final String TAG = "AppToolsProxy";
	private static AppToolsProxy sInstance = new AppToolsProxy();
	private final ExecutorService mThreadPool = Executors.newCachedThreadPool();
	private final Map<String, String> mOtherProcessPaths = new ConcurrentHashMap<String, String>();
	/** The application context that the last call with a context brought; the settings are read through it. */
	private Context mAppContext;

	public static AppToolsProxy getInstance() {
		return sInstance;
	}

	private int getResIDByName(Context context, String name, String type) {
		mAppContext = context.getApplicationContext();
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public int getLayoutResIDByName(Context context, String name) {
		return getResIDByName(context, name, "layout");
	}

	public int getIdResIDByName(Context context, String name) {
		return getResIDByName(context, name, "id");
	}

	public int getStringResIDByName(Context context, String name) {
		return getResIDByName(context, name, "string");
	}

	public int getColorResIDByName(Context context, String name) {
		return getResIDByName(context, name, "color");
	}

	public void showToast(final Context context, final String text, final int duration) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}

	public void threadPoolExecute(Runnable runnable) {
		mThreadPool.execute(runnable);
	}

	public int getIntegerForKey(String key, int defaultValue) {
		if (mAppContext == null) {
			return defaultValue;
		}
		return PreferenceManager.getDefaultSharedPreferences(mAppContext).getInt(key, defaultValue);
	}

	public int getChannelID() {
		return getIntegerForKey("channel_id", 0);
	}

	/** The keys that the system must handle itself. */
	public boolean isNoShieldKey(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
			case KeyEvent.KEYCODE_POWER:
				return true;
			default:
				return false;
		}
	}

	public void addPathForOtherProcess(Context context, String key, String pageName, String action, String extra) {
		TvLog.i(TAG, "addPathForOtherProcess key : " + key + ", page : " + pageName);
		mOtherProcessPaths.put(key, pageName);
	}

	public void removePathForOtherProcess(Context context, String key) {
		TvLog.i(TAG, "removePathForOtherProcess key : " + key);
		mOtherProcessPaths.remove(key);
	}
}
