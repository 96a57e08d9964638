/*
 * Holds the callback names for WebView events: URL loading, page start and finish, bitmap transfer
 * to a Unity texture, and load errors.
 */
package com.galnenia.plugin.webview;

class WebViewCallbackName
{
	// コールバック名
	public static final String URL_LOADING		 = "OnUrlLoading";			// URLロード
	public static final String PAGE_STARTED		 = "OnPageStarted";	// ページロード開始、リダイレクト先URL
	public static final String PAGE_FINISHED	 = "OnPageFinished";	// ページロード完了、表示URL
	public static final String WEB_VIEW_BITMAP	 = "OnGetWebViewBitmap";	// WebviewのBitmapのUnity矩形テクスチャ転送
	public static final String RECEIVED_ERROR	 = "OnReceivedError";	// ページロードエラー
}
