/*
 * Checks the activity's service binding, its loss and its unbinding, and the load report sent on
 * destroy, reading each back from Robolectric's log.
 */
package com.tencent.qqlivetv.h5;

import static com.tencent.qqlivetv.h5.H5Pages.idle;
import static com.tencent.qqlivetv.h5.H5Pages.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class H5ServiceAndReportTest {
	private static final String URL = "http://127.0.0.1:9/h5/report";

	private static String lastLog(String tag) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// The newest entry; this throws if nothing has been logged under the tag.
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void serviceIsBoundConnectedAndUnboundOnDestroy() {
		ActivityController<H5BrowserActivity> controller = open(URL, false);
		// The connection callback is posted to the main looper, so "connected" appears only after
		// an idle.
		idle();
		assertEquals("connected", lastLog("H5BrowserActivity"));
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		ServiceConnection connection = application.getBoundServiceConnections().get(0);
		// Robolectric never drops a connection by itself, so the loss is played by hand.
		connection.onServiceDisconnected(null);
		assertEquals("disConnected", lastLog("H5BrowserActivity"));
		controller.pause().stop().destroy();
		// Destroy must unbind the very connection that was bound.
		assertTrue(application.getUnboundServiceConnections().contains(connection));
	}

	@Test
	public void destroyAfterPageFinishReportsTheLoad() {
		ActivityController<H5BrowserActivity> controller = open(URL, false);
		H5Pages.finishLoad(URL);
		controller.pause().stop().destroy();
		String report = lastLog("StatisticUtil");
		// The text is the map's toString. url comes first and the two flags last because the
		// properties keep insertion order, and both flags are false with no Sonic cache and no
		// preload.
		assertTrue(report, report.startsWith("report h5_page_load_finish {url=" + URL + ","));
		assertTrue(report, report.contains("retCode=200"));
		assertTrue(report, report.contains("pageLoadFinishCost="));
		assertTrue(report, report.contains("isFromSonicCache=false, isWebProcessPreload=false}"));
	}

	@Test
	public void destroyBeforePageFinishReportsACancelledLoad() {
		// The activity is destroyed before any onPageFinished, so a cancel event carrying only the
		// shared timings is sent.
		open(URL, false).pause().stop().destroy();
		String report = lastLog("StatisticUtil");
		assertTrue(report, report.startsWith("report h5_page_load_cancel {url=" + URL + ", luanchActivityCost="));
	}
}
