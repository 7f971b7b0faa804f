/*
 * Hosts an H5 page inside a TV web view and bridges it to native code. onCreate reads the launch
 * intent, may create a Sonic session for the URL, builds the layout around a shared TvWebview, and
 * then either loads the URL or reuses a page that is already loaded. Web view callbacks arrive
 * through IWebUIClient; they record load timings and post loading and error states to UIHandler.
 * Page scripts call native methods through H5TVAPIProxyJSInterface, registered as "TVAPI". finish
 * schedules a delayed kill of the whole process through a static handler, and onDestroy reports
 * timings and tears everything down.
 */
package com.tencent.qqlivetv.h5;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qqlivetv.model.capability.CapabilityProxy;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;
import com.tencent.qqlivetv.plugincenter.proxy.StatisticUtil;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;
import com.tencent.qqlivetv.sonic.SonicConfig;
import com.tencent.qqlivetv.sonic.SonicEngine;
import com.tencent.qqlivetv.sonic.SonicSession;
import com.tencent.qqlivetv.sonic.SonicSessionConfig;
import com.tencent.qqlivetv.sonicImp.SonicJavaScriptInterface;
import com.tencent.qqlivetv.sonicImp.SonicRuntimeImpl;
import com.tencent.qqlivetv.sonicImp.SonicSessionClientImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWebUIClient so the web view routes request interception, page start and finish,
 * progress, URL overrides and errors back into this activity's timing and UI state.
 */
public class H5BrowserActivity extends Activity implements IWebUIClient {
    private static final String TAG = "H5BrowserActivity";
    private TvWebview mTvWebview;
    private static final int SHOW_LOADING = 1;
    private static final int HIDE_LOADING = 2;
    private static final int SHOW_ERROR = 3;
    private static final int CLOSE_PROCESS = 4;
    /**
     * Delay before a CLOSE_PROCESS message queued by finish is handled; the process is killed then
     * only if inActivity is still false.
     */
    private static final int CLOSE_PROCESS_INTERVAL = 180000;// 3分钟 * 60 * 1000
    /**
     * Browser keyCode values for the arrow keys and Enter; dispatchKeyEvent passes them to the
     * page's tvOnKeyDown and tvOnKeyUp functions in place of Android D-pad codes.
     */
    private static final int WEB_KEYCODE_LEFT = 37;
    private static final int WEB_KEYCODE_UP = 38;
    private static final int WEB_KEYCODE_RIGHT = 39;
    private static final int WEB_KEYCODE_DOWN = 40;
    private static final int WEB_KEYCODE_ENTER = 13;
    /**
     * Broadcast once at the end of every onCreate.
     */
    private static final String ACTION_OPERATION_IGNORE_STOP = "action.operation.ignore.stop";
    /**
     * Broadcast on each key-up that dispatchKeyEvent does not consume earlier.
     */
    public static final String SS_RESET_ACTION = "com.ktcp.video.screensaver.reset";
    /**
     * Action of the package-scoped broadcast sent by openProjection.
     */
    public static final String H5_OPEN_PROJECTION_BRODCAST_ACTION = "H5_OPEN_PROJECTION_BRODCAST_ACTION";
    /**
     * Static, so the URL is shared by all instances, and each new instance's initData overwrites
     * it.
     */
    private static String mUrl;
    private String mCommonCookie;
    /**
     * 0 turns off both the script injection and the key translation. 1 or 2 make translated arrow
     * keys be consumed, and only 2 also maps center and Enter. It is read from "webkeyFlag" only
     * on API 17 and below.
     */
    private int mWebVerKey = 0;
    /**
     * Registered lazily by startProjectionConnect and unregistered in onDestroy; the null check
     * there keeps it from being registered twice.
     */
    private BroadcastReceiver mWebBaseBroadcastReceive = null;
    private View mErrorBackground;
    private View mLoadingProgressBar;
    private View mNetWorkErrorTips;
    /**
     * JavascriptInterface methods run off the UI thread, so they post view changes through this
     * handler instead of touching views directly.
     */
    private UIHandler mUIHandler = new UIHandler(this);
    /**
     * Random key that onCreate registers with AppToolsProxy and finish removes again.
     */
    private String frameKey;
    private TextView mTextView;
    private TextView mExtraTextView;
    private String disconnectNetworkStr;
    private String serverErrorStr;
    private Button mRefreshButton;
    private Context mContext;
    private H5TVAPIProxyJSInterface mH5TVPAIProxyJSInterface;
    private FrameLayout mWebViewContainer;
    private boolean isRestart = false;
    /**
     * Stays true until the first page finish or error; while it is true the first-load timestamps
     * are captured, after that they stay frozen.
     */
    private boolean isFirstLoad = true;
    /**
     * Set by the first page finish or by a back-intent reuse. It lets the back key navigate
     * history and makes onDestroy report a finish rather than a cancel.
     */
    private boolean hasLoadFinished = false;
    /**
     * 标记是否从后台返回的时候创建的新的Activity
     */
    private boolean fromBackIntent = false;
    private boolean isWebProcessPreload = false;
    /**
     * Read from the intent and compared with onCreateTime, an elapsedRealtime value, so the
     * difference only makes sense if the sender used the same clock.
     */
    private long luanchActivityTime = 0;
    private long onCreateTime = 0;
    private long loadWebviewStartTime = 0;
    private long pageLoadStartTime = 0;
    private long overrideUrlLoadStartTime = 0;
    private long pageLoadFinishTime = 0;

    /**
     * 启动Activity的耗时情况,从启动时间到onCreate
     */
    private long luanchActivityCost = 0;
    /**
     * initUI的耗时
     */
    private long initUICost = 0;
    /**
     * h5页面加载时和webkit核心建立连接的时间
     */
    private long loadWebviewConnectCost = 0;
    /**
     * h5页面第一个url被加载时的耗时
     */
    private long overrideUrlLoadingCost = 0;
    /**
     * A value of 0 means not measured. reportLoadFinish turns each *Time field into a cost
     * relative to pageLoadStartTime, but only when both values are non-zero.
     */
    private long firstSceenLoadCost = 0;
    private long pageLoadFinishCost = 0;
    private long qrencodeLoadFinishCost = 0;
    private long firstSceenLoadTime = 0;
    private long qrencodeLoadFinishTime = 0;
    private long websocketLoadStartTime = 0;
    private long websocketLoadFinishTime = 0;
    /**
     * Stays 200 unless the first load fails, in which case onReceivedError stores that error code
     * here for the report.
     */
    private int retCode = 200;
    private SonicSessionClientImpl sonicSessionClient;
    /**
     * Read by CloseProcessHandler when the delayed message fires. finish sets it to whether
     * another instance is still alive.
     */
    private static boolean inActivity = true;
    /**
     * Counts live instances of this activity in the process: incremented in onCreate and
     * decremented in onDestroy.
     */
    private static int activityCount = 0;

    /**
     * Reset in every onCreate; set in reportLoadFinish from the Sonic runtime's notify result for
     * mUrl.
     */
    public static boolean isFromSonicCache = false;
    /**
     * Shared by all instances, so a new onCreate can cancel a kill that an earlier instance's
     * finish scheduled.
     */
    private static Handler mCloseProcessHandler = new CloseProcessHandler();

    /**
     * Kills the current process when CLOSE_PROCESS arrives, unless finish marked another instance
     * as alive.
     */
    private static class CloseProcessHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case CLOSE_PROCESS:
                    TvLog.i(TAG,"CloseProcessHandler CLOSE_PROCESS : inActivity = " + inActivity);
                    if(!inActivity){
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TvLog.i(TAG, "onCreate");
        // Recorded first so that initData can compute luanchActivityCost against it.
        onCreateTime = SystemClock.elapsedRealtime();
        mContext = this;
        isFromSonicCache = false;
        if (savedInstanceState != null) {
            TvLog.i(TAG, "onCreate isRestart");
            // A non-null bundle means the system is recreating the activity. initData then skips
            // the launch cost, because the intent's launch time belongs to the original start.
            isRestart = true;//标记恢复创建还是正常创建（判断彻底）
        }
        // The interface is built and bound to its services before anything loads, so it is ready
        // when loadWebView registers it as "TVAPI".
        mH5TVPAIProxyJSInterface = new H5TVAPIProxyJSInterface(this);
        mH5TVPAIProxyJSInterface.bindServices();
        mH5TVPAIProxyJSInterface.setH5ServiceConnectedCallback(new H5ServiceConnectedCallback() {
            @Override
            public void disConnected() {
                TvLog.i(TAG, "disConnected");
            }

            @Override
            public void connected() {
                TvLog.i(TAG, "connected");
            }
        });
        // Order matters. initData sets mUrl, the cookie, fromBackIntent and the Sonic client;
        // initUI uses these to get the web view and set cookies; loadWebView then needs both the
        // web view and the Sonic client.
        initData(isRestart);
        initUI();
        loadWebView();
        // Cancels a pending process kill from a previously finished instance, because this
        // instance now needs the process.
        mCloseProcessHandler.removeCallbacksAndMessages(null);//有新任务，则移除之前的任务
        activityCount++;
        frameKey = UUID.randomUUID().toString();
        AppToolsProxy.getInstance().addPathForOtherProcess(getBaseContext(), frameKey, TAG, null, null);
        sendBroadcast(new Intent(ACTION_OPERATION_IGNORE_STOP));
    }
    /**
     * Copies the launch extras into fields; missing extras fall back to 0, null or false. The
     * launch cost is computed only on a fresh create with a non-zero launch time. For example,
     * launch 1000 and onCreate 1350 give 350 ms.
     */
    private void initData(boolean isRestart) {
        Intent intent = getIntent();
        if (intent != null) {
            luanchActivityTime = intent.getLongExtra("luanchTime", 0L);
            mUrl = intent.getStringExtra("actionurl");
            mCommonCookie = intent.getStringExtra("cookie");
            fromBackIntent = intent.getBooleanExtra("backIntent", false);
            isWebProcessPreload = intent.getBooleanExtra("isWebProcessPreload",false);
            if (luanchActivityTime != 0 && !isRestart) {
                luanchActivityCost = onCreateTime - luanchActivityTime;
            }
            TvLog.i(TAG, " initData mUrl: " + mUrl
                    + ", mCommonCookie : " + mCommonCookie
                    + ", luanchActivityCost : " + luanchActivityCost
                    + ", fromBackIntent :  " + fromBackIntent
                    + ", isWebProcessPreload : " + isWebProcessPreload);
            // A URL containing this marker sets the VIP default-pay flag in H5Utils.
            if (mUrl != null && mUrl.indexOf("&from=230") != -1) {
                H5Utils.setIsVipDefPay(true);
            }
            createSonicSession();
        }
    }



    /**
     * With an empty URL it returns early and leaves sonicSession null, so loadWebView falls back
     * to a plain loadUrl.
     */
    private void createSonicSession(){
        if(TextUtils.isEmpty(mUrl)){
            return;
        }
        // Any session created by H5PreloadService is destroyed and cleared first, so only this
        // activity's session stays alive.
        if(H5PreloadService.preloadSonicSession != null){
            H5PreloadService.preloadSonicSession.destroy();//销毁preload sonic session
            H5PreloadService.preloadSonicSession = null;
        }
        // The Sonic engine is created once per process, the first time it is needed.
        if(!SonicEngine.isGetInstanceAllowed()) {
            TvLog.i(TAG, "SonicEngine createInstance");
            SonicRuntimeImpl sonicRuntimeImpl = new SonicRuntimeImpl(getApplication());
            SonicEngine.createInstance(sonicRuntimeImpl, new SonicConfig.Builder().build());
        }
        sonicSession = SonicEngine.getInstance().createSession(mUrl, new SonicSessionConfig.Builder()
                .build());
        // If createSession returns null, sonicSessionClient also stays null, which turns off the
        // "sonic" JS interface and the client-ready path in loadWebView.
        if(null != sonicSession){ // create session success.
            sonicSessionClient = new SonicSessionClientImpl();
            sonicSession.bindClient(sonicSessionClient);
        } else { // create sonic session failed.
            TvLog.i(TAG, "createSession fail");
        }
    }

    /**
     * Layout and view IDs are looked up by name through AppToolsProxy. The web view comes from
     * WebviewFactory and is moved into this activity's container, and the time the method takes is
     * recorded as initUICost.
     */
    private void initUI() {
        TvLog.i(TAG, "initUI start");
        long initUIStartTime = SystemClock.elapsedRealtime();
        this.setContentView(AppToolsProxy.getInstance().getLayoutResIDByName(this,"layout_charge_activity"));
        mLoadingProgressBar =
                findViewById(AppToolsProxy.getInstance()
                        .getIdResIDByName(this,"base_preparing_progress_bar"));
        showLoadingProgress();
        mWebViewContainer =
                findViewById(AppToolsProxy.getInstance().getIdResIDByName(this,"webview_container"));
        mTvWebview = WebviewFactory.getWebview(getApplicationContext(), !fromBackIntent);
        mTvWebview.setDetached(false);
        WebviewFactory.resumeWebview(getApplicationContext());
        // The factory's web view can still be attached to an earlier container, and addView throws
        // if a child already has a parent, so it is detached first.
        if (mTvWebview.getParent() != null) {
            ((ViewGroup) mTvWebview.getParent()).removeView(mTvWebview);
        }
        mWebViewContainer.addView(mTvWebview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Cookies are set here, before loadWebView issues any load.
        mTvWebview.setCookie(mUrl, mCommonCookie, H5BrowserActivity.this);
        initDeviceFunctionLayerType();
        initUICost = SystemClock.elapsedRealtime() - initUIStartTime;
        TvLog.i(TAG, "initUI cost : " + initUICost);
    }

    /**
     * Inflates the error layout once and caches its views and strings. The null check on
     * mNetWorkErrorTips stops a second run, because after its first inflate the stub is gone from
     * the view hierarchy.
     */
    private void initErrorView() {
        if (mNetWorkErrorTips == null) {
            StatisticUtil.initTVErrorTips(getApplicationContext());
            ViewStub errorContainer = findViewById(AppToolsProxy.getInstance()
                    .getIdResIDByName(this,"viewstub_network_error_tips"));
            View errorView = errorContainer.inflate();
            mNetWorkErrorTips = errorView.findViewById(AppToolsProxy.getInstance()
                    .getIdResIDByName(this,"base_networkerrotips"));
            mTextView = errorView.findViewById(AppToolsProxy.getInstance()
                    .getIdResIDByName(this,"base_error_text"));
            mExtraTextView = errorView.findViewById(AppToolsProxy.getInstance()
                    .getIdResIDByName(this,"base_error_extra_text"));
            serverErrorStr = getResources().getString(AppToolsProxy.getInstance()
                    .getStringResIDByName(this,"video_player_error_server_receiver_comm"));
            disconnectNetworkStr = getResources().getString(
                    AppToolsProxy.getInstance().getStringResIDByName(this,"video_player_error_network_disconnected_comm"));
            mRefreshButton = errorView.findViewById(AppToolsProxy.getInstance().getIdResIDByName(this,"base_btn_refresh"));
            mErrorBackground = findViewById(AppToolsProxy.getInstance().getIdResIDByName(this,"base_background"));
            mErrorBackground.setBackgroundColor(getResources().getColor(AppToolsProxy.getInstance().getColorResIDByName(this,"webview_bg")));
        }
    }

    /**
     * 加载webview
     */
    private void loadWebView() {
        TvLog.i(TAG, "loadWebView start");
        if (fromBackIntent) {//从后台返回,webview url已经被加载,不需要再次加载
            TvLog.i(TAG, "loadWebView fromBackIntent");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {//只有android 4.2及其以下版本需要
                mWebVerKey = AppToolsProxy.getInstance().getIntegerForKey("webkeyFlag", 2);
            }
            hasLoadFinished = true;
            hideLoadingProgress();
            mTvWebview.setVisibility(View.VISIBLE);
        } else {
            mTvWebview.addJavascriptInterface(mH5TVPAIProxyJSInterface, "TVAPI");
            // loading url in webview
            Intent intent = getIntent();
            // Wall-clock time of the load request, handed to the Sonic JS interface through the
            // intent.
            intent.putExtra("loadUrlTime", System.currentTimeMillis());
            if(null != sonicSessionClient){
                mTvWebview.addJavascriptInterface(new SonicJavaScriptInterface(sonicSessionClient, intent), "sonic");
            }
            mTvWebview.setUIClient(H5BrowserActivity.this);
            // The Sonic path needs a client, a session and the inner WebView. The client then
            // drives the load after clientReady, and every other case loads mUrl directly.
            if (sonicSessionClient != null && sonicSession != null && mTvWebview.getChildWebView() != null) {
                TvLog.i(TAG, "loadWebView, bindWebView : clientReady");
                sonicSessionClient.bindWebView(mTvWebview.getChildWebView());
                sonicSessionClient.clientReady();
            } else {
                TvLog.i(TAG, "loadWebView, loadUrl");
                mTvWebview.loadUrl(mUrl);
            }
            // The start mark is taken after the load request. onPageLoadStarted measures
            // loadWebviewConnectCost from it.
            loadWebviewStartTime = SystemClock.elapsedRealtime();
            TvLog.i(TAG, "loadWebView, mUrl: " + mUrl);
        }
    }

    private SonicSession sonicSession;

    /**
     * With a Sonic session, every resource request is answered by the session client's
     * requestResource. Otherwise it returns null.
     */
    @Override
    public WebResourceResponse doIntercept(WebView view, String url) {
        if(sonicSession != null){
            TvLog.i(TAG,"doIntercept url : " + url);
            return (WebResourceResponse)sonicSession.getSessionClient().requestResource(url);
        }
        return null;
    }

    /**
     * Only during the first load: it keeps the first start time and measures the gap from
     * loadWebView. For example, a request at 5000 and a start at 5120 give a connect cost of 120.
     */
    @Override
    public void onPageLoadStarted(String url) {
        if (isFirstLoad) {// 缓存加载第一个Url
            if (pageLoadStartTime == 0) {
                pageLoadStartTime = SystemClock.elapsedRealtime();
            }
            if (loadWebviewConnectCost == 0 && loadWebviewStartTime != 0) {
                loadWebviewConnectCost = SystemClock.elapsedRealtime() - loadWebviewStartTime;
                TvLog.i(TAG, "onPageLoadStarted loadWebviewConnectCost : " + loadWebviewConnectCost);
            }
        }
    }

    /**
     * Runs on every page finish. It notifies Sonic, hides the loading view and marks the page
     * loaded, but records the finish time only once, for a first load that is not a back intent.
     */
    @Override
    public void onPageLoadFinished(String url) {
        if(null != sonicSession){
            sonicSession.getSessionClient().pageFinish(url);
        }
        TvLog.i(TAG, "onPageLoadFinished url : " + url);
        hasLoadFinished = true;
        hideLoadingProgress();
        if (isFirstLoad && !fromBackIntent && pageLoadFinishTime == 0)// 网页加载完成监听
        {
            pageLoadFinishTime = SystemClock.elapsedRealtime();
            retCode = 200;
            isFirstLoad = false;
        }
        if (mTvWebview != null) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {//只有android 4.2及其以下版本需要
                mWebVerKey = AppToolsProxy.getInstance().getIntegerForKey("webkeyFlag", 2);
            }
            // Injected after every page finish while the flag is set, so each newly loaded
            // document gets the key script.
            if (mWebVerKey != 0) {
                mTvWebview.loadUrl("javascript:" + initJSInject());
            }
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        // Hides the loading view once progress reaches 100, even if the finish callback has not
        // come yet.
        if (progress >= 100) {
            hideLoadingProgress();
        }
    }

    /**
     * The cost is measured only once: from the first page start to the first URL override. For
     * example, start 2000 and override 2300 give 300.
     */
    @Override
    public void overrideUrlLoading(String url) {
        overrideUrlLoadStartTime = SystemClock.elapsedRealtime();
        if (isFirstLoad && overrideUrlLoadingCost == 0 && pageLoadStartTime != 0) {
            overrideUrlLoadingCost = overrideUrlLoadStartTime - pageLoadStartTime;
            TvLog.i(TAG, "overrideUrlLoading overrideUrlLoadingCost : " + overrideUrlLoadingCost);
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // On a first-load error the finish time is set equal to the start time, so
        // pageLoadFinishCost comes out 0 and retCode carries the error instead.
        if (isFirstLoad) {// 网页加载失败
            pageLoadFinishTime = pageLoadStartTime;
            retCode = errorCode;
            isFirstLoad = false;
        }
        // The error code goes in arg1, and UIHandler shows the error view for it.
        Message msg = mUIHandler.obtainMessage();
        msg.what = SHOW_ERROR;
        msg.arg1 = errorCode;
        mUIHandler.sendMessage(msg);
    }

    /**
     * 统计网页加载相关耗时并上报
     */
    private void reportLoadFinish() {
        if (mTvWebview != null) {
            if (pageLoadStartTime != 0) {
                if (pageLoadFinishTime != 0) {
                    pageLoadFinishCost = pageLoadFinishTime - pageLoadStartTime;
                }
                if (firstSceenLoadTime != 0) {
                    firstSceenLoadCost = firstSceenLoadTime - pageLoadStartTime;
                }
                if (qrencodeLoadFinishTime != 0) {
                    qrencodeLoadFinishCost = qrencodeLoadFinishTime - pageLoadStartTime;
                }
            }
            // The non-empty URL check matches createSonicSession, which creates the engine only
            // when the URL is not empty.
            if (!TextUtils.isEmpty(mUrl)) {
                isFromSonicCache = SonicEngine.getInstance().getRuntime().isNotifySuccess(mUrl);
            }
            if (!fromBackIntent) {
                mH5TVPAIProxyJSInterface.onPageLoadFinish(mUrl,
                        retCode,
                        luanchActivityCost,
                        initUICost,
                        loadWebviewConnectCost,
                        overrideUrlLoadingCost,
                        pageLoadFinishCost,
                        firstSceenLoadCost,
                        qrencodeLoadFinishCost,
                        isFromSonicCache,
                        isWebProcessPreload);
                TvLog.i(TAG, "reportLoadFinish url : " + mUrl
                        + ", retCode :" + retCode
                        + ", isFromSonicCache : " + isFromSonicCache
                        + ", luanchActivityCost :" + luanchActivityCost
                        + ", initUICost :" + initUICost
                        + ", loadWebviewConnectCost : " + loadWebviewConnectCost
                        + ", overrideUrlLoadingCost :" + overrideUrlLoadingCost
                        + ", pageFinishCost : " + pageLoadFinishCost
                        + ", firstSceenLoadCost : " + firstSceenLoadCost
                        + ", qrencodeLoadFinishCost : " + qrencodeLoadFinishCost);
            }
            if(websocketLoadFinishTime != 0 && websocketLoadStartTime != 0){
                long websocketLoadCost = websocketLoadFinishTime - websocketLoadStartTime;
                TvLog.i(TAG, "reportLoadFinish  websocketLoadCost : " + websocketLoadCost );
            }
        }
    }

    /**
     * 网页加载被取消
     */
    private void reportLoadCancle() {
        if (!fromBackIntent) {
            mH5TVPAIProxyJSInterface.onPageLoadCancle(mUrl,
                    luanchActivityCost,
                    initUICost,
                    loadWebviewConnectCost,
                    overrideUrlLoadingCost);
            TvLog.i(TAG, "reportLoadCancle, mUrl : " + mUrl
                    + ", luanchActivityCost :" + luanchActivityCost
                    + ", initUICost :" + initUICost
                    + ", loadWebviewConnectCost :" + loadWebviewConnectCost
                    + ", overrideUrlLoadingCost : " + overrideUrlLoadingCost);
        }
    }

    /**
     * 隐藏loading progressbar和背景
     */
    private void hideProgressbarAndBackground() {
        mUIHandler.sendEmptyMessage(HIDE_LOADING);
    }

    /**
     * 显示loading progressbar和背景
     */
    private void showProgressbarAndBackground() {
        mUIHandler.sendEmptyMessage(SHOW_LOADING);
    }


    /**
     * Builds JavaScript that appends a script element to the page body. Its source carries
     * mWebVerKey as a version query; for example, flag 2 gives "?v=2".
     */
    private String initJSInject() {
        String js = "var script = document.createElement(\"script\");";
        js += "script.type = \"text/javascript\";";
        js += "script.src = \"" + ("https://cdn.example/kt/apk/js/keydown_compatible.js" + "?v=" + mWebVerKey) + "\";";
        js += "document.body.appendChild(script);";
        return js;
    }

    /**
     * One fixed channel ID always forces software layers. Otherwise the "h5_Layer_Type" capability
     * JSON, of the form {"layer_type":[{"page":…,"type":…}]}, chooses a layer type for each page.
     */
    private void initDeviceFunctionLayerType() {
        if (AppToolsProxy.getInstance().getChannelID() == 12019) {
            mTvWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            TvLog.i(TAG, "### webview use software type as ChannelID " + 12019);
        }else {
            ArrayList<PageLayerType> pageLayerTypes = new ArrayList<PageLayerType>();
            String h5LayerType = CapabilityProxy.getValue(this, "h5_Layer_Type","");
            TvLog.i(TAG, "initDeviceFunctionLayerType " + h5LayerType);
            if (!TextUtils.isEmpty(h5LayerType)) {
                try {
                    JSONObject info = new JSONObject(h5LayerType);
                    JSONArray array = info.optJSONArray("layer_type");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            PageLayerType pt = new PageLayerType();
                            JSONObject ptObject = array.getJSONObject(i);
                            pt.page = ptObject.optString("page");
                            pt.type = ptObject.optString("type");
                            pageLayerTypes.add(pt);
                            TvLog.i(TAG, "initDeviceFunctionLayerType " + pt.page + "=" + pt.type);
                        }
                    }
                } catch (JSONException e) {
                    TvLog.e(TAG, "initDeviceFunctionLayerType error");
                    e.printStackTrace();
                }
            }
            if (!pageLayerTypes.isEmpty()) {
                for (PageLayerType pt : pageLayerTypes) {
                    String checkString = "page=" + pt.page;
                    TvLog.i(TAG, "loadWebView check " + checkString);
                    // An entry matches when the URL contains "page=" plus its page, or when the
                    // page is "allpages". This is a substring test, so "page=home" also matches
                    // "page=homepage". Every matching entry calls setLayerType, so the last match
                    // wins, and types other than "software" and "hardware" are ignored.
                    if ((!TextUtils.isEmpty(mUrl) && mUrl.contains(checkString)) || TextUtils.equals(pt.page, "allpages")) {
                        TvLog.i(TAG, "loadWebView this " + pt.page + " use " + pt.type);
                        if (TextUtils.equals(pt.type, "software")) {
                            mTvWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            TvLog.i(TAG, "loadWebView LAYER_TYPE_SOFTWARE ");
                        } else if (TextUtils.equals(pt.type, "hardware")) {
                            mTvWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            TvLog.i(TAG, "loadWebView LAYER_TYPE_HARDWARE ");
                        }
                    }
                }
            }
        }
    }

    private class PageLayerType {
        String page;
        String type;
    }

    /**
     * Registered as "TVAPI" in loadWebView. Each method logs its JSON, acts on it and returns an
     * H5Utils result string with code 0, even when parsing fails.
     */
    public class H5TVAPIProxyJSInterface extends H5TVAPIClinetProxy implements H5TVAPINonCommJsInterface {

        public H5TVAPIProxyJSInterface(Activity context) {
            super(context);
        }

        /**
         * 显示吐司
         */
        @Override
        @JavascriptInterface
        public String showToast(String json) {
            TvLog.i(TAG, "jsapi showToast json : " + json);
            try {
                JSONObject info = new JSONObject(json);
                // getString throws if "txt" is missing; the catch then skips the toast, and the
                // call still returns success.
                String toast = info.getString("txt");
                if (!TextUtils.isEmpty(toast)) {
                    AppToolsProxy.getInstance().showToast(H5BrowserActivity.this,toast, Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0, "showToast call", map);
        }

        /**
         * 隐藏loading
         */
        @Override
        @JavascriptInterface
        public String hideLoading(String json) {
            TvLog.i(TAG, "jsapi hideLoading json : " + json);
            hideProgressbarAndBackground();
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0, "hideLoading call", map);
        }

        /**
         * 显示loading
         */
        @Override
        @JavascriptInterface
        public String showLoading(String json) {
            TvLog.i(TAG, "jsapi showLoading json : " + json);
            showProgressbarAndBackground();
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0, "showLoading call", map);
        }

        /**
         * 关闭自己
         */
        @Override
        @JavascriptInterface
        public String closePage(String json) {
            TvLog.i(TAG, "jsapi closePage json : " + json);
            // Sets the close-page flag before finishing, which is the only difference from
            // closeActivity.
            H5Utils.setIsClosePage(true);
            H5Utils.finish(H5BrowserActivity.this);
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0, "closePage call", map);
        }

        @Override
        @JavascriptInterface
        public String closeActivity(String json) {
            TvLog.i(TAG, "jsapi closeActivity json : " + json);
            H5Utils.finish(H5BrowserActivity.this);
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0, "closeActivity call", map);
        }

        /**
         * 是否关注有投屏进入
         */
        @Override
        @JavascriptInterface
        public String startProjectionConnect(String json) {
            TvLog.i(TAG, "jsapi startProjectionConnect json : " + json);
            HashMap<String, Object> map = new HashMap<String, Object>();
            // With isNotify true it returns updateMember "1" and registers the projection receiver
            // at most once; with false it returns "0". Bad JSON returns an empty map.
            try {
                JSONObject info = new JSONObject(json);
                boolean isNotify = info.getBoolean("isNotify");
                if (isNotify) {
                    map.put("updateMember", "1");
                    if (mWebBaseBroadcastReceive == null) {
                        mWebBaseBroadcastReceive = new WebRefreshBroadcastReceiver();
                        registerReceiver(mWebBaseBroadcastReceive, new IntentFilter("projection_add_member"));
                    }
                } else {
                    map.put("updateMember", "0");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return H5Utils.getJSAPIReturnMsg(0, "startProjectionConnect call", map);
        }

        /**
         * js通知java截屏
         */
        @Override
        @JavascriptInterface
        public String screenCap(String json) {
            TvLog.i(TAG, "jsapi screenCap json : " + json);
            H5Utils.startScreenCap(H5BrowserActivity.this);
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0, "screenCap call", map);
        }

        /**
         * 进入投屏。
         */
        @JavascriptInterface
        @Override
        public String openProjection(String json) {
            TvLog.i(TAG, "jsapi openProjection json : " + json);
            if (mContext != null) {
                Intent intent = new Intent();
                // setPackage limits the broadcast to receivers in this app's own package.
                intent.setPackage(mContext.getPackageName());
                intent.setAction(H5_OPEN_PROJECTION_BRODCAST_ACTION);
                mContext.sendBroadcast(intent);
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0, "openProjection call", map);
        }

        @JavascriptInterface
        @Override
        public String onLoadProcess(String json) {
            // Step 1 marks the first screen, but only during the first load. Step 6 marks the
            // qrencode finish, step 3 marks the websocket start and hides the loading view, and
            // step 4 marks the websocket end. Other steps and bad JSON are ignored.
            TvLog.i(TAG, "jsapi onLoadProcess json : " + json);
            try {
                JSONObject info = new JSONObject(json);
                long currentTime = SystemClock.elapsedRealtime();
                int  step = info.getInt("step");
                if(step == 1 && isFirstLoad){
                    firstSceenLoadTime = currentTime;
                }else if(step == 6){
                    qrencodeLoadFinishTime = currentTime;
                }else if(step == 3){
                    websocketLoadStartTime = currentTime;
                    hideProgressbarAndBackground();
                }
                else if(step == 4){
                    websocketLoadFinishTime = currentTime;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0, "onLoadProcess call", map);
        }
    }

    /**
     * Listens for "projection_add_member" and tells the page to refresh its member list through
     * TVAPI.denotify.
     */
    private class WebRefreshBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a target package, or aimed at another package, are ignored.
            if (!TextUtils.isEmpty(intent.getPackage()) && intent.getPackage().equals(context.getPackageName())) {
                String action = intent.getAction();
                TvLog.i(TAG, "WebBaseBroadcastReceiver action");
                if (TextUtils.equals("projection_add_member", action)) {
                    if (mTvWebview != null) {
                        // cmd 5 with code 1 becomes code 5001 in getJSAPIParameter.
                        mTvWebview.loadUrl("javascript:TVAPI.denotify(" + getJSAPIParameter(5, 1, "update member") + ")");
                    }
                }
            }
        }
    }

    /**
     * A code below cmd × 1000 is treated as an offset, so cmd 5 with code 1 gives 5001, while 5003
     * stays as it is. The JSON is wrapped in single quotes so it can be used as a JavaScript
     * string literal.
     */
    private String getJSAPIParameter(int cmd, int code, String msg) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("cmd", cmd);
            if (code >= cmd * 1000) {
                object.putOpt("code", code);
            } else {
                object.putOpt("code", cmd * 1000 + code);
            }

            object.putOpt("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String para = "'" + object.toString() + "'";
        TvLog.i(TAG, "getJSAPIParameter,value:" + para);
        return para;
    }

    // 处理loading和错误提示的显示
    private class UIHandler extends Handler {
        // 弱引用
        private WeakReference<H5BrowserActivity> mActivity = null;

        public UIHandler(H5BrowserActivity activity) {
            mActivity = new WeakReference<H5BrowserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped.
            H5BrowserActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case SHOW_LOADING:
                        activity.showLoadingProgress();
                        break;
                    case HIDE_LOADING:
                        activity.hideLoadingProgress();
                        break;
                    case SHOW_ERROR:
                        // The error views are inflated before they are used, because mTextView and
                        // the related fields stay null until initErrorView runs.
                        initErrorView();
                        //下面展示一些错误信息
                        activity.hideLoadingProgress();
                        mTvWebview.setVisibility(View.INVISIBLE);
                        int errorCode = msg.arg1;
                        boolean networkAvailable = H5Utils.isNetworkAvailable(H5BrowserActivity.this);
                        // With a network, the title comes from StatisticUtil's tips, or from
                        // serverErrorStr if it has none, with "(errType,errorCode)" appended.
                        // Without a network, only the disconnected text is shown.
                        if (networkAvailable) {
                            String errTitle;
                            String errTip = "";
                            int errType = StatisticUtil.getWebViewErrType(2000);
                            String[] errMsg = StatisticUtil.getErrorTips(errType, errorCode);
                            if (errMsg != null) {
                                errTitle = errMsg[0];
                                errTip = errMsg[1];
                            } else {
                                errTitle = activity.serverErrorStr;
                            }
                            errTitle += "(" + errType + "," + errorCode + ")";
                            activity.mTextView.setText(errTitle);
                            if (!TextUtils.isEmpty(errTip)) {
                                activity.mExtraTextView.setText(errTip);
                                activity.mExtraTextView.setVisibility(View.VISIBLE);
                            } else {
                                activity.mExtraTextView.setVisibility(View.GONE);
                            }
                            activity.showNetWorkErrorTips(true);
                        } else {
                            activity.mTextView.setText(activity.disconnectNetworkStr);
                            activity.showNetWorkErrorTips(false);
                        }
                        break;
                }
            }
        }
    }

    /**
     * onKeyDown中已经消费了back键
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        TvLog.i(TAG, "dispatchKeyEvent action : " + event.getAction() + ", keyCode : " + event.getKeyCode() + ", mWebVerKey : " + mWebVerKey);
        if (KeyEvent.KEYCODE_ESCAPE == event.getKeyCode() && action == KeyEvent.ACTION_UP) {
            if (mTvWebview != null && mTvWebview.canGoBack()) {
                Log.i(TAG, "dispatchKeyEvent KEYCODE_ESCAPE WebView goBack");
                mTvWebview.goBack();
            } else {
                onBackPressed();
            }
            return true;
        }
        if (mWebVerKey != 0) {
            int webKeyCode = -1;
            TvLog.e(TAG, "WebView, dispatchKeyEvent: keyCode=" + keyCode + ", action=" + action);
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    webKeyCode = WEB_KEYCODE_UP;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    webKeyCode = WEB_KEYCODE_DOWN;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    webKeyCode = WEB_KEYCODE_LEFT;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    webKeyCode = WEB_KEYCODE_RIGHT;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Center and Enter are forwarded only with flag value 2; otherwise webKeyCode
                    // stays -1 and the key goes through normally.
                    if (mWebVerKey == 2) {
                        webKeyCode = WEB_KEYCODE_ENTER;
                    }
                    break;
            }
            if (mTvWebview != null && webKeyCode != -1) {
                if (action == KeyEvent.ACTION_UP) {
                    mTvWebview.loadUrl("javascript:tvOnKeyUp(" + webKeyCode + ")");
                }
                else if (action == KeyEvent.ACTION_DOWN)
                    mTvWebview.loadUrl("javascript:tvOnKeyDown(" + webKeyCode + ")");
                // Any other non-zero flag still forwards the key to the page but also lets the
                // normal dispatch handle it.
                if (mWebVerKey == 1 || mWebVerKey == 2) {
                    return true;
                }
            }
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            sendBroadcast(new Intent(SS_RESET_ACTION));
        }

        if (AppToolsProxy.getInstance().isNoShieldKey(event.getKeyCode()))
            return false;

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TvLog.i(TAG, "onKeyDown keyCode : " + keyCode);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mTvWebview != null && mTvWebview.canGoBack() && hasLoadFinished) {
                TvLog.i(TAG, "onKeyDown WebView goBack");
                mTvWebview.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                final KeyEvent ev = new KeyEvent(action == MotionEvent.ACTION_DOWN ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
                return super.dispatchKeyEvent(ev);
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDestroy() {
        TvLog.i(TAG, "onDestroy");
        if (hasLoadFinished) {
            reportLoadFinish();
        }
        if (!hasLoadFinished) {
            reportLoadCancle();
        }
        if(sonicSession != null){
            TvLog.i(TAG, "sonicSession onDestroy");
            sonicSession.destroy();
            sonicSession = null;
        }
        mH5TVPAIProxyJSInterface.unBindServices();
        if (mWebBaseBroadcastReceive != null) {
            unregisterReceiver(mWebBaseBroadcastReceive);
            mWebBaseBroadcastReceive = null;
        }
        if (mTvWebview != null) {
            mTvWebview.onDestroy();
        }
        WebviewFactory.resetWebview(this);
        mWebViewContainer.removeView(mTvWebview);
        mUIHandler.removeCallbacksAndMessages(null);
        activityCount--;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        TvLog.i(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void finish() {
        TvLog.i(TAG, "finish");
        AppToolsProxy.getInstance().removePathForOtherProcess(getBaseContext(), frameKey);
        Intent intent = getIntent();
        H5Utils.addIntentResult(intent);
        setResult(Activity.RESULT_OK, intent);
        H5Utils.clearIntentResult();
        // 发送消息，关闭进程
        mCloseProcessHandler.removeCallbacksAndMessages(null);//有新的任务，则移除之前的任务
        mCloseProcessHandler.sendEmptyMessageDelayed(CLOSE_PROCESS, CLOSE_PROCESS_INTERVAL);
        // onDestroy has not decremented activityCount yet, so the count still includes this
        // instance. With two instances the count is 2, inActivity becomes true and the delayed
        // kill does nothing.
        inActivity = activityCount > 1;// 另一个页面仍在显示，则不关闭进程
        super.finish();
    }

    /**
     * Run by the refresh button. It hides the error views, reloads the page and shows the loading
     * view again.
     */
    public void reLoad() {
        TvLog.i(TAG, "reLoad");
        if (mTvWebview != null) {
            hideNetWorkErrorTips();
            mTvWebview.reload();
            mTvWebview.setVisibility(View.VISIBLE);
            showLoadingProgress();
        }
    }

    /**
     * 显示progress
     */
    private void showLoadingProgress() {
        TvLog.i(TAG, "showLoadingProgress");
        if (mLoadingProgressBar != null) {
            mLoadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏progress
     */
    private void hideLoadingProgress() {
        TvLog.i(TAG, "hideLoadingProgress");
        if (mLoadingProgressBar != null) {
            mLoadingProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示网络错误提示
     */
    private void showNetWorkErrorTips(boolean availble) {
        if (mNetWorkErrorTips != null) {
            mNetWorkErrorTips.setVisibility(View.VISIBLE);
        }
        if (mTextView != null) {
            mTextView.setVisibility(View.VISIBLE);
        }
        if (!availble && mExtraTextView != null) {
            mExtraTextView.setVisibility(View.VISIBLE);
        }
        if (mRefreshButton != null) {
            mRefreshButton.setVisibility(View.VISIBLE);
            mRefreshButton.requestFocus();
            mRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reLoad();
                }
            });
        }
        if (mErrorBackground != null) {
            mErrorBackground.setVisibility(View.VISIBLE);
        }
    }

    private void hideNetWorkErrorTips() {
        if (mNetWorkErrorTips != null) {
            mNetWorkErrorTips.setVisibility(View.GONE);
        }
        if (mTextView != null) {
            mTextView.setVisibility(View.GONE);
        }
        if (mExtraTextView != null) {
            mExtraTextView.setVisibility(View.GONE);
        }

        if (mRefreshButton != null) {
            mRefreshButton.setVisibility(View.GONE);
        }
        // The background is made INVISIBLE, not GONE, so it keeps its place in the layout.
        if (mErrorBackground != null) {
            mErrorBackground.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null value is ignored. Otherwise the call moves to the UI thread, because web view loads
     * must happen there, and calls the page function named by H5JsapiKey with a quoted result that
     * holds the "tvskey" value.
     */
    public void loadTvsekyJs(final String value) {
        if(value != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("tvskey", value);
                    if(mTvWebview != null) {
                        mTvWebview.loadUrl("javascript:" + H5JsapiKey.getTvskeyValue() + "('" + H5Utils.getJSAPIReturnMsg(0, "getTvskeyValue success", map) + "')");
                    }
                }
            });
        }
    }

}
