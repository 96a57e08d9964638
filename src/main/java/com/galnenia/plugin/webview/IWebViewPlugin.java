/*
 * Declares what a WebView plugin offers: setup under a Unity object name, visibility and
 * placement, page navigation, JavaScript evaluation, and registering URL-loading callbacks keyed
 * by a URL together with a compare type.
 */
package com.galnenia.plugin.webview;

interface IWebViewPlugin
{
	public void Initialize( String unityName );
	public void Uninitialize();

	public boolean IsReady();

	public void SetVisibility( boolean visible );
	public void SetMargins( int left, int top, int right, int bottom );
	public void SetRect( int posX, int posY, int width, int height );

	public void LoadURL( String loadURL );
	public void PostURL( String postURL, byte[] postData );
	public void ReloadPage();
	public void GoBackPage();
	public void GoForwardPage();
	public void EvaluateJS( String evalJS );

	public void AddOnUrlLoadingCallbackURL( String registerUrl, int compareType );
	public void RemoveOnUrlLoadingCallbackURL( String registerUrl, int compareType );
}
