/*
 * Lets the page read, as one JSON string, two timestamps carried by the activity's intent.
 */
package com.tencent.qqlivetv.sonicImp;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "sonic" page object: gives the page the times at which the activity was launched and the
 * URL was loaded.
 */
public class SonicJavaScriptInterface {
	private static final String TAG = "SonicJavaScriptInterface";
	private final Intent mIntent;

	public SonicJavaScriptInterface(SonicSessionClientImpl sessionClient, Intent intent) {
		mIntent = intent;
	}

	/** {"luanchTime":..,"loadUrlTime":..} from the activity's intent. */
	@JavascriptInterface
	public String getLoadTimes() {
		JSONObject result = new JSONObject();
		try {
			// An absent extra is reported as -1, so the page can tell it apart from a real time.
			// For example, with only luanchTime set to 5000, the reply is
			// {"luanchTime":5000,"loadUrlTime":-1}.
			result.put("luanchTime", mIntent.getLongExtra("luanchTime", -1));
			result.put("loadUrlTime", mIntent.getLongExtra("loadUrlTime", -1));
		} catch (JSONException e) {
			TvLog.e(TAG, "getLoadTimes error " + e);
		}
		return result.toString();
	}
}
