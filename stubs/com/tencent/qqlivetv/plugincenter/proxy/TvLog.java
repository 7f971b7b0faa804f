package com.tencent.qqlivetv.plugincenter.proxy;

import android.util.Log;

/**
 * Stand-in for the host app's log tool: writes through android.util.Log.
 */
public class TvLog {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
