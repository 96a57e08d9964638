/*
 * Hosts an Android WebView over the Unity activity and reports its page events to a Unity object,
 * by name, through UnitySendMessage. Initialize must run first: it builds the view, hidden, inside
 * a full-screen FrameLayout and installs a client whose URL hook checks the registered URL
 * patterns; later public calls each post their WebView work to the UI thread. A matching URL is
 * reported to Unity and its load is cancelled, and further loads are cancelled for
 * urlCheckInterval ms unless an explicit navigation call resets lastNavigationTime. On devices
 * reporting the HPE_EXPERIENCE system feature, a background thread keeps the view focused until
 * Uninitialize clears webView.
 */
package com.galnenia.plugin.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebViewPlugin implements IWebViewPlugin {

    /**
     * Volatile because the focus thread reads it off the UI thread; null before Initialize's UI
     * task runs and after Uninitialize, which also ends that thread.
     */
    protected volatile WebView webView;
    /**
     * Created on the first Initialize and kept after Uninitialize, which only empties it, so a
     * later Initialize reuses the same container.
     */
    protected FrameLayout layout = null;
    /**
     * Target object name for every UnitySendMessage call; set by Initialize.
     */
    protected String unityObjectName;

    /**
     * Milliseconds after a matched URL during which shouldOverrideUrlLoading cancels every further
     * load.
     */
    long urlCheckInterval = 1000;
    /**
     * Time of the last matched URL; 0 means no suppression, since the current time minus 0 far
     * exceeds the interval.
     */
    long lastNavigationTime = 0;

    /**
     * Copy-on-write, so the loop in sendUrlLoading iterates a snapshot and does not throw if
     * entries are added or removed meanwhile.
     */
    protected List<WebViewUrlCompareData> urlCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Duplicates are allowed; each call appends a new entry, and RemoveOnUrlLoadingCallbackURL
     * drops only one per call.
     */
    public void AddOnUrlLoadingCallbackURL(String url, int compareType){
        WebViewUrlCompareData cb = new WebViewUrlCompareData( url, compareType);
        urlCallbacks.add( cb);
    }

    /**
     * Runs the script by loading it as a javascript: URL in the current page; needs Initialize to
     * have run, as webView is not null-checked here.
     */
    public void EvaluateJS(final String js){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:" + js);
            }
        });
    }

    public void GoBackPage(){
        Activity activity = getActivity();
        // Cleared so the page reached by going back is not cancelled by a recent URL match.
        lastNavigationTime = 0;
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // No-op when there is no history entry to go back to, or after Uninitialize.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
            }
        } );

    }

    public void GoForwardPage(){
        Activity activity = getActivity();
        lastNavigationTime = 0;
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        } );
    }

    /**
     * Stores the Unity target, then on the UI thread builds the WebView, hidden until
     * SetVisibility(true). Calls posted after this from the same thread run after it, so they see
     * webView set.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void Initialize(String unityName){
        unityObjectName = unityName;
        Activity activity = getActivity();
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // setup web view
                webView = new WebView( activity);
                webView.setVisibility( View.GONE);
                webView.setFocusable( true);
                webView.setFocusableInTouchMode( true);
                // Only the first Initialize creates and attaches the container; later ones add a
                // fresh WebView into the existing one.
                if(layout == null) {
                    layout = new FrameLayout(activity);
                    activity.addContentView( layout, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) );
                    layout.setFocusable( true);
                    layout.setFocusableInTouchMode( true);
                }
                // Fills the container until SetRect or SetMargins replaces these params; the
                // client set next needs webView already assigned.
                layout.addView( webView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
                // クロス通信を行うならここでWebViewClientを設定
                setupWebViewClient();
                WebSettings webSettings = webView.getSettings();
                webSettings.setSupportZoom( false);
                // Set whether JavaScript execution is allowed or not
                webSettings.setJavaScriptEnabled( true);


                // Google Play Games (PC) ではフォーカスを維持し、pointer captureを解除し続ける
                boolean isHandheldPlayOnPc = activity.getPackageManager()
                        .hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
                // pending keeps one focus thread at a time: it is set here and cleared only when
                // that thread sees webView null, so a repeated Initialize while one runs starts
                // none.
                if (isHandheldPlayOnPc && !pending)
                {
                    pending = true;
                    new Thread(() -> keepFocus()).start();
                }
            }

            // Polls every 100 ms off the UI thread; when the view lacks focus it posts a UI task
            // that refocuses it and releases pointer capture, and it exits once webView is null.
            // An interrupt only prints its stack trace and the loop goes on.
            private void keepFocus() {
                while (true) {
                    WebView view = webView;
                    if (view == null) {
                        pending = false;
                        break;
                    } else if (!view.isFocused()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Re-checked on the UI thread, as Uninitialize may have cleared
                                // webView after the poll.
                                if (webView == null) {
                                    return;
                                } else {
                                    if (!webView.isFocused()) {
                                        webView.requestFocus();
                                    }
                                    if (webView.hasPointerCapture()) {
                                        webView.releasePointerCapture();
                                    }
                                }
                            }
                        });
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        } );
    }

    /**
     * Written by Initialize's UI task and by the focus thread; true while a focus thread runs.
     */
    private boolean pending = false;

    /**
     * True only once Initialize's UI task has created the view, and until Uninitialize clears it.
     */
    public boolean IsReady(){
        return webView != null;
    }

    public void LoadURL(final String url){
        Activity activity = getActivity();
        // Clearing the timestamp keeps the interval check from cancelling navigation started here.
        lastNavigationTime = 0;
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        } );
    }

    /**
     * Sends postData as the body of a POST request to url; like LoadURL it resets the suppression
     * timer.
     */
    public void PostURL( final String url, final byte[] postData){
        Activity activity = getActivity();
        lastNavigationTime = 0;
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                webView.postUrl(url, postData);
            }
        } );
    }

    public void ReloadPage(){
        Activity activity = getActivity();
        lastNavigationTime = 0;
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.reload();
                }
            }
        } );
    }

    /**
     * Removes only the first entry whose Equal matches; returning right after remove also avoids
     * skipping the element shifted into its slot.
     */
    public void RemoveOnUrlLoadingCallbackURL(String url, int compareType){
        // マッチするものがあれば削除
        for( int i = 0; i < urlCallbacks.size(); ++i ){
            if( urlCallbacks.get( i).Equal( url, compareType ) ){
                urlCallbacks.remove( i );
                return;
            }
        }
    }

    public void SetMargins( int left, int top, int right, int bottom){
        // The view still fills the container, inset by the four margins in pixels; the params are
        // built on the caller's thread and applied on the UI thread.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY );
        layoutParams.setMargins( left, top, right, bottom );
        getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                webView.setLayoutParams( layoutParams );
            }
        } );
    }

    public void SetRect( int x, int y, int width, int height ){
        // Fixed width and height, with the top-left corner placed by margins; e.g. SetRect(10, 20,
        // 300, 400) gives a 300 by 400 box whose left edge is 10 and top edge 20 from the
        // container's.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams( width, height, Gravity.NO_GRAVITY );
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                webView.setLayoutParams( layoutParams );
            }
        } );
    }

    public void SetVisibility(final boolean isVisible){
        getActivity().runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( isVisible ){
                    webView.setVisibility( View.VISIBLE );
                    // Focus follows showing the view so it receives key input at once.
                    webView.requestFocus();
                }
                else{
                    webView.setVisibility( View.GONE );
                }
            }
        } );
    }

    protected Activity getActivity(){
        return UnityPlayer.currentActivity;
    }

    /**
     * Routes page events to Unity and clears cookies; it uses webView, so Initialize calls it only
     * after creating the view.
     */
    protected void setupWebViewClient(){
        webView.setWebViewClient( new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                sendPageFinished( url );
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                sendPageStarted( url );
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                sendReceivedError( failingUrl );
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // 直前の遷移から一定時間内の遷移は抑止する
                long time = System.currentTimeMillis();
                // With the 1000 ms interval, a match at 5000 sets lastNavigationTime to 5000; a
                // load at 5600 gives 600, below 1000, so it is cancelled without checking
                // callbacks, while one at 6200 gives 1200 and goes on.
                if((time - lastNavigationTime) < urlCheckInterval) {
                    return true;
                }
                // urlに対するコールバックを走らせる。
                // マッチしたものがあればtrue
                // 無ければfalse
                return sendUrlLoading(url);
            }
        } );

        // Runs on every Initialize, so the app's WebView cookies are cleared each time a view is
        // set up.
        CookieManager.getInstance().removeAllCookie();
    }

    protected void sendPageFinished( String url ){
        UnityPlayer.UnitySendMessage( unityObjectName, WebViewCallbackName.PAGE_FINISHED, url );
    }

    protected void sendPageStarted( String url ){
        UnityPlayer.UnitySendMessage( unityObjectName, WebViewCallbackName.PAGE_STARTED, url );
    }

    protected void sendReceivedError( String url ){
        UnityPlayer.UnitySendMessage( unityObjectName, WebViewCallbackName.RECEIVED_ERROR, url );
    }

    /**
     * Checks callbacks in order and reports only the first match as URL_LOADING; returning true
     * makes shouldOverrideUrlLoading cancel the WebView's own load, and the stored time starts the
     * suppression window. Without a match the load proceeds.
     */
    protected boolean sendUrlLoading( String url ){
        boolean isRedirected = false;

        // urlに対するコールバックを走らせる。
        for( WebViewUrlCompareData cb : urlCallbacks ){
            // マッチしたなら
            if( cb.Compare( url ) ){
                UnityPlayer.UnitySendMessage( unityObjectName, WebViewCallbackName.URL_LOADING, url );
                // 待機状態に
                lastNavigationTime = System.currentTimeMillis();
                // リダイレクトフラグを上げる
                isRedirected = true;
                break;
            }
        }

        return isRedirected;
    }

    /**
     * Removes and destroys the view on the UI thread; nulling webView flips IsReady to false and
     * ends the focus thread, while layout stays attached for reuse.
     */
    public void Uninitialize(){
        Activity activity = getActivity();
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( webView != null ){
                    layout.removeAllViews();
                    webView.destroy();
                    webView = null;
                    // ウィンドウにフォーカスを戻す
                    activity.getWindow().getDecorView().requestFocus();
                }
            }
        } );
    }
}
