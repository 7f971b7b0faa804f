/*
 * Builds the JSON reply of page calls, captures the window to a PNG and checks the network. It
 * also keeps two process-wide result flags that page calls set and that the result intent carries
 * later. The flags stay set until clearIntentResult, so every result built before then carries
 * them.
 */
package com.tencent.qqlivetv.h5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the H5 pages: the JSAPI return message, the flags handed back on the result intent,
 * the screen capture and the network state.
 */
public class H5Utils {
	private static final String TAG = "H5Utils";
	private static boolean isVipDefPay = false;
	private static boolean isClosePage = false;

	/** {"code":code,"msg":msg,"data":{...map}} */
	public static String getJSAPIReturnMsg(int code, String msg, Map<String, Object> map) {
		JSONObject object = new JSONObject();
		try {
			object.put("code", code);
			object.put("msg", msg);
			// An empty map gives "data":{}, as in the showToast reply {"code":0,"msg":"showToast
			// call","data":{}}.
			object.put("data", new JSONObject(map));
		} catch (JSONException e) {
			TvLog.e(TAG, "getJSAPIReturnMsg error " + e);
		}
		return object.toString();
	}

	public static void setIsVipDefPay(boolean vipDefPay) {
		isVipDefPay = vipDefPay;
	}

	public static void setIsClosePage(boolean closePage) {
		isClosePage = closePage;
	}

	/**
	 * Copies the current flags, true or false, onto the intent, and does not clear them.
	 */
	public static void addIntentResult(Intent intent) {
		intent.putExtra("isVipDefPay", isVipDefPay);
		intent.putExtra("isClosePage", isClosePage);
	}

	public static void clearIntentResult() {
		isVipDefPay = false;
		isClosePage = false;
	}

	public static void finish(Activity activity) {
		activity.finish();
	}

	/**
	 * Draws the activity's window into a PNG in the app's cache folder, on the UI thread.
	 */
	public static void startScreenCap(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View decorView = activity.getWindow().getDecorView();
				// A window that is not laid out yet has size 0, and Bitmap.createBitmap throws for
				// a zero width or height, so the capture is skipped.
				if (decorView.getWidth() == 0 || decorView.getHeight() == 0) {
					TvLog.e(TAG, "startScreenCap window not laid out");
					return;
				}
				Bitmap bitmap = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
				decorView.draw(new Canvas(bitmap));
				// The time in milliseconds keeps each capture's name distinct, unless two captures
				// happen in the same millisecond.
				File file = new File(activity.getCacheDir(), "screencap_" + System.currentTimeMillis() + ".png");
				try {
					FileOutputStream out = new FileOutputStream(file);
					// PNG is lossless, so the quality of 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					TvLog.i(TAG, "startScreenCap saved " + file);
				} catch (IOException e) {
					TvLog.e(TAG, "startScreenCap error " + e);
				} finally {
					// The bitmap is freed after the write, whether the write succeeded or not.
					bitmap.recycle();
				}
			}
		});
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both count as unavailable.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
