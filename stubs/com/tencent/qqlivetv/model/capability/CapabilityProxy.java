package com.tencent.qqlivetv.model.capability;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in for the host app's device capability store: reads a capability from the app's settings.
 */
public class CapabilityProxy {

	public static String getValue(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}
}
