/*
 * Drives the WebView overlay plugin under Robolectric the way Unity would. Setup creates it for
 * the object "WebObject", and each test calls its Unity-facing methods, idles the main looper,
 * then checks the WebView, its layout and the messages sent to Unity. A custom shadow records
 * postUrl, and linkTo asks the plugin's WebViewClient directly whether it would override a
 * navigation.
 */
package com.galnenia.plugin.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.galnenia.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewPluginTest.PostingWebView.class)
public class WebViewPluginTest {
    /** Robolectric's WebView, also keeping what postUrl is given. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Last arguments given to postUrl; the shadow takes the place of the real call, so no page
         * is posted.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    private Activity activity;
    private WebViewPlugin plugin;

    @Before
    public void initialize() {
        activity = Launch.activity(null).get();
        plugin = new WebViewPlugin();
        plugin.Initialize("WebObject");
        // Runs any UI work Initialize queued, so every test starts with the overlay built.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True means the plugin cancels loading of url, as the WebView would ask when a link is
     * followed.
     */
    private boolean linkTo(String url) {
        return shadowOf(plugin.webView).getWebViewClient().shouldOverrideUrlLoading(plugin.webView, url);
    }

    /**
     * All messages sent to Unity except the first one recorded.
     */
    private static List<String> sent() {
        return Launch.sentToUnity().subList(1, Launch.sentToUnity().size());
    }

    @Test
    public void overlayIsDrivenFromUnity() {
        assertTrue(plugin.IsReady());
        WebView web = plugin.webView;
        PostingWebView shadow = Shadow.extract(web);
        // The overlay starts hidden, as a child of the plugin's layout, which itself sits in the
        // activity's content view.
        assertEquals(View.GONE, web.getVisibility());
        assertSame(plugin.layout, web.getParent());
        assertSame(activity.findViewById(android.R.id.content), plugin.layout.getParent());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().supportZoom());

        plugin.LoadURL("https://example.com/a");
        plugin.PostURL("https://example.com/form", new byte[] {1, 2});
        plugin.SetVisibility(true);
        // Idle before asserting so that any of these calls queued for the main looper have run.
        idle();
        assertEquals("https://example.com/a", shadow.getLastLoadedUrl());
        assertEquals("https://example.com/form", shadow.postedUrl);
        assertArrayEquals(new byte[] {1, 2}, shadow.postedData);
        assertEquals(View.VISIBLE, web.getVisibility());

        plugin.SetMargins(1, 2, 3, 4);
        idle();
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) web.getLayoutParams();
        // -1 is MATCH_PARENT, so with margins the overlay fills its parent, inset by 1, 2, 3, 4 on
        // the left, top, right and bottom.
        assertArrayEquals(new int[] {-1, -1, 1, 2, 3, 4}, new int[] {margins.width, margins.height,
                margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin});
        // SetRect(x, y, width, height) instead gives a fixed 70x80 box placed at left 5, top 6, as
        // checked below.
        plugin.SetRect(5, 6, 70, 80);
        // Script is run by loading it as a javascript: URL, so it becomes the last loaded URL.
        plugin.EvaluateJS("go()");
        plugin.ReloadPage();
        // Two history entries give GoBackPage and GoForwardPage something to step through.
        shadow.pushEntryToHistory("https://example.com/1");
        shadow.pushEntryToHistory("https://example.com/2");
        plugin.GoBackPage();
        plugin.GoForwardPage();
        plugin.SetVisibility(false);
        idle();
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertArrayEquals(new int[] {70, 80, 5, 6}, new int[] {rect.width, rect.height, rect.leftMargin, rect.topMargin});
        assertEquals("javascript:go()", shadow.getLastLoadedUrl());
        assertEquals(1, shadow.getReloadInvocations());
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(View.GONE, web.getVisibility());

        plugin.Uninitialize();
        idle();
        assertFalse(plugin.IsReady());
        assertTrue(shadow.wasDestroyCalled());
        assertEquals(0, plugin.layout.getChildCount());
    }

    @Test
    public void pageEventsReachUnity() {
        WebViewClient client = shadowOf(plugin.webView).getWebViewClient();
        // Client callbacks are called directly; each forwards only its URL to Unity as
        // WebObject.<event>(url), so the error code and description are not sent.
        client.onPageStarted(plugin.webView, "https://example.com/a", null);
        client.onPageFinished(plugin.webView, "https://example.com/b");
        client.onReceivedError(plugin.webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://example.com/c");
        assertEquals(List.of("WebObject.OnPageStarted(https://example.com/a)", "WebObject.OnPageFinished(https://example.com/b)",
                "WebObject.OnReceivedError(https://example.com/c)"), sent());
    }

    @Test
    public void urlCallbacksMatchByCompareType() {
        // A zero interval turns off the pause after a match, so each link here is judged on its
        // own pattern.
        plugin.urlCheckInterval = 0;
        // Compare types as the cases below show: 1 exact, 2 prefix, 3 suffix, 4 whole-string
        // regex; ".pdf" matches rules.pdf but not rules.pdf#1, and \d+ rejects 42a.
        plugin.AddOnUrlLoadingCallbackURL("https://shop/item", 1);
        plugin.AddOnUrlLoadingCallbackURL("https://help/", 2);
        plugin.AddOnUrlLoadingCallbackURL(".pdf", 3);
        plugin.AddOnUrlLoadingCallbackURL("https://game/\\d+", 4);
        for (String url : new String[] {"https://shop/item", "https://help/faq", "https://x/rules.pdf", "https://game/42"}) {
            assertTrue(url, linkTo(url));
        }
        // Links that match no pattern return false, load normally and send nothing.
        for (String url : new String[] {"https://shop/item/2", "https://x/help/", "https://x/rules.pdf#1", "https://game/42a"}) {
            assertFalse(url, linkTo(url));
        }
        assertEquals(List.of("WebObject.OnUrlLoading(https://shop/item)", "WebObject.OnUrlLoading(https://help/faq)",
                "WebObject.OnUrlLoading(https://x/rules.pdf)", "WebObject.OnUrlLoading(https://game/42)"), sent());
    }

    @Test
    public void linksRightAfterAMatchAreCancelled() {
        String registered = "https://help/";
        plugin.AddOnUrlLoadingCallbackURL(registered, 2);
        // With the default interval, the match on help/a opens a window in which every later link,
        // matching or not, is cancelled and not reported.
        assertTrue(linkTo("https://help/a"));
        assertTrue(linkTo("https://other/"));
        assertTrue(linkTo("https://help/b"));
        // LoadURL ends that window, so help/c is matched and reported again.
        plugin.LoadURL("https://example.com/");
        assertTrue(linkTo("https://help/c"));
        assertEquals(List.of("WebObject.OnUrlLoading(https://help/a)", "WebObject.OnUrlLoading(https://help/c)"), sent());

        plugin.urlCheckInterval = 0;
        // A distinct String equal to the registered one, showing that removal matches by content,
        // not by identity.
        plugin.RemoveOnUrlLoadingCallbackURL(new String(registered), 2);
        // With the pattern removed and no window open, the link loads normally.
        assertFalse(linkTo("https://help/d"));
    }
}
