/*
 * Binds the activity to H5PreloadService, passes connection changes to an optional callback, and
 * turns page-load timings into statistics events. bindServices must come before unBindServices,
 * and unBindServices does nothing unless the bind succeeded. Both reports put the shared timings
 * first and keep insertion order, so the event text lists url and the launch figures before the
 * fields that only the finish event has.
 */
package com.tencent.qqlivetv.h5;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.tencent.qqlivetv.plugincenter.proxy.StatisticUtil;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the TVAPI page object: binds the H5 service for its activity and hands the page-load
 * figures to the statistics.
 */
public class H5TVAPIClinetProxy {
	private static final String TAG = "H5TVAPIClinetProxy";
	/**
	 * Protected, so subclasses act on the same activity.
	 */
	protected Activity mActivity;
	private H5ServiceConnectedCallback mConnectedCallback;
	/**
	 * True only between a successful bindService and the unbind that matches it. Android throws
	 * when a connection that is not bound is unbound, so unBindServices checks this first.
	 */
	private boolean isBound = false;

	/**
	 * One connection object serves the whole life of the proxy, so unbindService receives the same
	 * instance that bindService registered.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			TvLog.i(TAG, "onServiceConnected " + name);
			// The callback is optional; events that arrive before setH5ServiceConnectedCallback
			// are only logged.
			if (mConnectedCallback != null) {
				mConnectedCallback.connected();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			TvLog.i(TAG, "onServiceDisconnected " + name);
			if (mConnectedCallback != null) {
				mConnectedCallback.disConnected();
			}
		}
	};

	public H5TVAPIClinetProxy(Activity activity) {
		mActivity = activity;
	}

	public void setH5ServiceConnectedCallback(H5ServiceConnectedCallback callback) {
		mConnectedCallback = callback;
	}

	public void bindServices() {
		Intent intent = new Intent(mActivity, H5PreloadService.class);
		// BIND_AUTO_CREATE starts the service if it is not running. A false result, when the
		// service cannot be found, leaves isBound false.
		isBound = mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		TvLog.i(TAG, "bindServices isBound : " + isBound);
	}

	public void unBindServices() {
		if (isBound) {
			mActivity.unbindService(mServiceConnection);
			isBound = false;
			TvLog.i(TAG, "unBindServices");
		}
	}

	public void onPageLoadFinish(String url, int retCode, long luanchActivityCost, long initUICost,
			long loadWebviewConnectCost, long overrideUrlLoadingCost, long pageLoadFinishCost,
			long firstSceenLoadCost, long qrencodeLoadFinishCost, boolean isFromSonicCache,
			boolean isWebProcessPreload) {
		// Shared timings come first, then the fields of the finish event. For example, a load with
		// retCode 200 gives {url=..., luanchActivityCost=..., ..., retCode=200, ...,
		// isWebProcessPreload=false}.
		Map<String, Object> properties = loadFigures(url, luanchActivityCost, initUICost,
				loadWebviewConnectCost, overrideUrlLoadingCost);
		properties.put("retCode", retCode);
		properties.put("pageLoadFinishCost", pageLoadFinishCost);
		properties.put("firstSceenLoadCost", firstSceenLoadCost);
		properties.put("qrencodeLoadFinishCost", qrencodeLoadFinishCost);
		properties.put("isFromSonicCache", isFromSonicCache);
		properties.put("isWebProcessPreload", isWebProcessPreload);
		StatisticUtil.reportCustomEvent("h5_page_load_finish", properties);
	}

	public void onPageLoadCancle(String url, long luanchActivityCost, long initUICost,
			long loadWebviewConnectCost, long overrideUrlLoadingCost) {
		StatisticUtil.reportCustomEvent("h5_page_load_cancel", loadFigures(url, luanchActivityCost,
				initUICost, loadWebviewConnectCost, overrideUrlLoadingCost));
	}

	/**
	 * A LinkedHashMap keeps put order, so every report lists its keys in the same order.
	 */
	private static Map<String, Object> loadFigures(String url, long luanchActivityCost, long initUICost,
			long loadWebviewConnectCost, long overrideUrlLoadingCost) {
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		properties.put("url", url);
		properties.put("luanchActivityCost", luanchActivityCost);
		properties.put("initUICost", initUICost);
		properties.put("loadWebviewConnectCost", loadWebviewConnectCost);
		properties.put("overrideUrlLoadingCost", overrideUrlLoadingCost);
		return properties;
	}
}
