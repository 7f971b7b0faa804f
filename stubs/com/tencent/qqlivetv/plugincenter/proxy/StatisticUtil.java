package com.tencent.qqlivetv.plugincenter.proxy;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host app's statistics: the error tips table that ships with the app (the
 * string array tv_error_tips, rows of errType|errorCode|title|tip) and a report call that writes
 * each report out as one log line.
 */
public class StatisticUtil {
	private static final String TAG = "StatisticUtil";
	private static final Map<String, String[]> sErrorTips = new HashMap<String, String[]>();

	public static void initTVErrorTips(Context context) {
		int id = context.getResources().getIdentifier("tv_error_tips", "array", context.getPackageName());
		for (String row : context.getResources().getStringArray(id)) {
			String[] cells = row.split("\\|");
			sErrorTips.put(cells[0] + "," + cells[1], new String[] {cells[2], cells[3]});
		}
	}

	/** {title, tip} for a listed pair, else null. */
	public static String[] getErrorTips(int errType, int errorCode) {
		return sErrorTips.get(errType + "," + errorCode);
	}

	/** Every WebView error of a module is reported under the module's own number. */
	public static int getWebViewErrType(int module) {
		return module;
	}

	public static void reportCustomEvent(String eventId, Map<String, Object> properties) {
		TvLog.i(TAG, "report " + eventId + " " + properties);
	}
}
