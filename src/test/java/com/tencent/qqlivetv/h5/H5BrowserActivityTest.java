/*
 * Drives H5BrowserActivity through Robolectric and checks what the user sees and what the page
 * receives. The checks cover the cookie and the loaded URL, the loading bar, the error screen, key
 * handling, the TVAPI page object, the result intent and the delayed end of the process, the
 * tvskey call, the cached page for a back intent, and the layer type. WebView events are played by
 * hand through H5Pages, and static state such as WebviewFactory.mWebView carries over from one
 * open to the next.
 */
package com.tencent.qqlivetv.h5;

import static com.tencent.qqlivetv.h5.H5Pages.find;
import static com.tencent.qqlivetv.h5.H5Pages.idle;
import static com.tencent.qqlivetv.h5.H5Pages.lastLoadedUrl;
import static com.tencent.qqlivetv.h5.H5Pages.open;
import static com.tencent.qqlivetv.h5.H5Pages.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class H5BrowserActivityTest {
	/**
	 * Carries a page=x query, which the layer-type rule for page x matches.
	 */
	private static final String URL = "http://127.0.0.1:9/h5/page?page=x";

	private static String lastBroadcastAction() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The newest broadcast the app sent; this fails if none was sent.
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void openPageSetsCookieLoadsUrlAndHidesBarOnFinish() {
		H5BrowserActivity activity = open(URL, false).get();
		ViewGroup container = (ViewGroup) find(activity, "webview_container");
		assertSame(WebviewFactory.mWebView, container.getChildAt(0));
		// The cookie extra "a=1;b=2" is stored pair by pair, so CookieManager returns it as "a=1;
		// b=2".
		assertEquals("a=1; b=2", CookieManager.getInstance().getCookie(URL));
		assertEquals(URL, lastLoadedUrl());
		View bar = find(activity, "base_preparing_progress_bar");
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Only the finished event hides the bar; loading alone leaves it visible.
		H5Pages.finishLoad(URL);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void loadingBarHidesOnlyAtFullProgress() {
		H5BrowserActivity activity = open(URL, false).get();
		View bar = find(activity, "base_preparing_progress_bar");
		// Progress arrives through the chrome client, a path separate from onPageFinished, and it
		// also hides the bar.
		shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 99);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 100);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void errorScreenShowsServerTextAndTipAndRefreshReloads() {
		H5BrowserActivity activity = open(URL, false).get();
		// -6 is WebViewClient.ERROR_CONNECT. The idle lets the posted error screen appear.
		H5Pages.client().onReceivedError(webView(), -6, "refused", URL);
		idle();
		TextView text = (TextView) find(activity, "base_error_text");
		TextView tip = (TextView) find(activity, "base_error_extra_text");
		// A connect error gets the server text, with the failing code last in the trailing pair,
		// and the extra tip is shown.
		assertEquals("The server could not be reached.(2000,-6)", text.getText().toString());
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals(View.INVISIBLE, WebviewFactory.mWebView.getVisibility());
		find(activity, "base_btn_refresh").performClick();
		// Refresh reloads the same WebView once, hides the error screen and shows the WebView
		// again.
		assertEquals(1, shadowOf(webView()).getReloadInvocations());
		assertEquals(View.GONE, find(activity, "base_networkerrotips").getVisibility());
		assertEquals(View.VISIBLE, WebviewFactory.mWebView.getVisibility());
	}

	@Test
	public void errorScreenWithoutTipOrNetwork() {
		H5BrowserActivity activity = open(URL, false).get();
		// -1 is ERROR_UNKNOWN, which gets the generic text and no tip; the code still ends the
		// text.
		H5Pages.client().onReceivedError(webView(), -1, "unknown", URL);
		idle();
		TextView text = (TextView) find(activity, "base_error_text");
		assertEquals("The page could not be loaded. Please try again later.(2000,-1)", text.getText().toString());
		assertEquals(View.GONE, find(activity, "base_error_extra_text").getVisibility());

		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the text changes to the disconnected one, which carries no code
		// pair whatever the error code.
		shadowOf(manager).setActiveNetworkInfo(null);
		H5Pages.client().onReceivedError(webView(), -6, "refused", URL);
		idle();
		assertEquals("The network is disconnected. Please check the connection and try again.", text.getText().toString());
	}

	@Test
	public void backAndEscapeGoBackInThePageOrClose() {
		H5BrowserActivity activity = open(URL, false).get();
		H5Pages.finishLoad(URL);
		// A page with history takes both BACK down and ESCAPE up as one step back each, giving two
		// goBack calls and no finish.
		shadowOf(webView()).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
		assertEquals(2, shadowOf(webView()).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(webView()).setCanGoBack(false);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webKeyFlagSendsKeysToThePage() {
		H5BrowserActivity activity = open(URL, false).get();
		int sdk = Build.VERSION.SDK_INT;
		// API level 17 is faked only while the page finishes, which is when the key script goes
		// into the page.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		try {
			H5Pages.finishLoad(URL);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertTrue(lastLoadedUrl().contains("script.src = \"https://cdn.example/kt/apk/js/keydown_compatible.js?v=2\""));
		// Once the script is in, key events are consumed and passed to the page: DPAD_UP arrives
		// as 38 and ENTER as 13, which are the browser's codes, not Android's.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		assertEquals("javascript:tvOnKeyDown(38)", lastLoadedUrl());
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
		assertEquals("javascript:tvOnKeyUp(13)", lastLoadedUrl());
	}

	@Test
	public void keyUpResetsScreensaverAndNoShieldKeyGoesToTheSystem() {
		H5BrowserActivity activity = open(URL, false).get();
		// VOLUME_UP is not consumed, so it falls through to the system, but its key up still sends
		// the screensaver reset broadcast.
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(H5BrowserActivity.SS_RESET_ACTION, lastBroadcastAction());
	}

	@Test
	public void tvapiPageObject() throws Exception {
		H5BrowserActivity activity = open(URL, false).get();
		// The page object is registered under "TVAPI" and implements the interface, so the test
		// calls it as the page would.
		H5TVAPINonCommJsInterface tvapi = (H5TVAPINonCommJsInterface) shadowOf(webView()).getJavascriptInterface("TVAPI");
		assertEquals("{\"code\":0,\"msg\":\"showToast call\",\"data\":{}}", tvapi.showToast("{\"txt\":\"hello\"}"));
		// The toast is posted, so it appears only after the idle.
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		View bar = find(activity, "base_preparing_progress_bar");
		tvapi.hideLoading("{}");
		idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		tvapi.showLoading("{}");
		idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		// Step 3 of the load process also hides the bar.
		tvapi.onLoadProcess("{\"step\":3}");
		idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());

		// With isNotify true, the reply carries updateMember "1", and a later
		// projection_add_member broadcast reaches the page through TVAPI.denotify.
		String reply = tvapi.startProjectionConnect("{\"isNotify\":true}");
		assertEquals("1", new JSONObject(reply).getJSONObject("data").getString("updateMember"));
		activity.sendBroadcast(new Intent("projection_add_member").setPackage(activity.getPackageName()));
		idle();
		assertEquals("javascript:TVAPI.denotify('{\"cmd\":5,\"code\":5001,\"msg\":\"update member\"}')", lastLoadedUrl());

		tvapi.openProjection("{}");
		assertEquals(H5BrowserActivity.H5_OPEN_PROJECTION_BRODCAST_ACTION, lastBroadcastAction());

		// No idle is needed, because runOnUiThread runs at once on the main thread, which the test
		// runs on, so one PNG is already in the cache folder.
		tvapi.screenCap("{}");
		File[] shots = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".png"));
		assertEquals(1, shots.length);
	}

	@Test
	public void pageObjectsAreGivenOnlyFromApi17() {
		// On API 16, where the @JavascriptInterface limit does not apply, neither page object is
		// registered.
		H5Pages.openAtSdk(URL, 16);
		assertNull(shadowOf(webView()).getJavascriptInterface("TVAPI"));
		assertNull(shadowOf(webView()).getJavascriptInterface("WebSocketFactory"));
	}

	@Test
	public void closePagePutsResultsAndEndsTheProcessLater() {
		// activityCount is static and outlives a test, so it is set to zero to give a known
		// starting count.
		ReflectionHelpers.setStaticField(H5BrowserActivity.class, "activityCount", 0);
		// The from=230 in the URL is what makes isVipDefPay true in the result.
		ActivityController<H5BrowserActivity> controller = open(URL + "&from=230", false);
		H5BrowserActivity activity = controller.get();
		H5TVAPINonCommJsInterface tvapi = (H5TVAPINonCommJsInterface) shadowOf(webView()).getJavascriptInterface("TVAPI");
		// closePage sets the close flag, puts both flags on a RESULT_OK intent and finishes the
		// activity.
		tvapi.closePage("{}");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("isClosePage", false));
		assertTrue(result.getBooleanExtra("isVipDefPay", false));
		// The process is killed 180 seconds after closePage: it is still alive at 179 seconds and
		// killed at 180.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void anOlderPageClosingLeavesTheProcessToTheNewerOne() {
		ReflectionHelpers.setStaticField(H5BrowserActivity.class, "activityCount", 0);
		ActivityController<H5BrowserActivity> older = open(URL, false);
		ActivityController<H5BrowserActivity> newer = open(URL, false);
		// The older page closing while a newer one is open schedules no kill, even after the full
		// 180 seconds.
		older.get().finish();
		older.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// The 180-second timer ends the process only after the last page finishes.
		newer.get().finish();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
	}

	@Test
	public void tvskeyCallsThePageFunction() {
		H5BrowserActivity activity = open(URL, false).get();
		// The tvskey goes to the getTvskeyValue page function, wrapped in the usual code/msg/data
		// reply with tvskey k1.
		activity.loadTvsekyJs("k1");
		assertEquals("javascript:getTvskeyValue('{\"code\":0,\"msg\":\"getTvskeyValue success\",\"data\":{\"tvskey\":\"k1\"}}')",
				lastLoadedUrl());
	}

	@Test
	public void backIntentShowsTheCachedPageWithoutReloading() {
		ActivityController<H5BrowserActivity> first = open(URL, false);
		// Finishing the load leaves URL in the shared WebView, which survives the first activity's
		// destroy.
		H5Pages.finishLoad(URL);
		TvWebview page = WebviewFactory.mWebView;
		first.pause().stop().destroy();
		// With backIntent true, the new URL is ignored: the cached view is reused, nothing new is
		// loaded and the bar stays hidden.
		H5BrowserActivity back = open("http://127.0.0.1:9/other", true).get();
		assertSame(page, ((ViewGroup) find(back, "webview_container")).getChildAt(0));
		assertEquals(URL, lastLoadedUrl());
		assertEquals(View.INVISIBLE, find(back, "base_preparing_progress_bar").getVisibility());
	}

	@Test
	public void layerTypeFromChannelOrCapability() {
		// Channel 12019 gives a software layer when no h5_Layer_Type rule is set.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("channel_id", 12019).commit();
		open(URL, false);
		assertEquals(View.LAYER_TYPE_SOFTWARE, WebviewFactory.mWebView.getLayerType());

		// Otherwise the per-page JSON rule decides: page=x matches the software entry, while
		// page=z matches none and keeps LAYER_TYPE_NONE.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("channel_id", 1)
				.putString("h5_Layer_Type", "{\"layer_type\":[{\"page\":\"x\",\"type\":\"software\"},"
						+ "{\"page\":\"y\",\"type\":\"hardware\"}]}").commit();
		open(URL, false);
		assertEquals(View.LAYER_TYPE_SOFTWARE, WebviewFactory.mWebView.getLayerType());
		open("http://127.0.0.1:9/h5/page?page=z", false);
		assertEquals(View.LAYER_TYPE_NONE, WebviewFactory.mWebView.getLayerType());

		// An "allpages" entry applies to any page, so page=z now gets a hardware layer.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("h5_Layer_Type", "{\"layer_type\":[{\"page\":\"allpages\",\"type\":\"hardware\"}]}").commit();
		open("http://127.0.0.1:9/h5/page?page=z", false);
		assertEquals(View.LAYER_TYPE_HARDWARE, WebviewFactory.mWebView.getLayerType());
	}
}
