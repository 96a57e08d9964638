/*
 * Tests how PushHandler handles Rich-style data messages. It calls onMessageReceived directly and
 * reads back what was posted to the shadow NotificationManager. A local HTTP server serves a small
 * PNG, so the image and icon URLs load without leaving the machine. push sets default title, body,
 * channel and package keys, applies each test's own pairs on top and clears earlier notifications,
 * so it returns only this message's notification. The tests cover the big-picture layout, the
 * relaunch and browser intents, the badge number, a missing image and the cases that post nothing.
 */
package com.galnenia.asbpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.galnenia.GalneniaActivity.GalneniaUnityPlayerNativeActivity;
import com.galnenia.GalneniaActivity.R;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private HttpServer server;
    private String image;
    private PushHandler handler;

    /** Serves a PNG on 127.0.0.1, as the push images' host would. */
    @Before
    public void serveImage() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Compressing an 8 by 8 bitmap gives real PNG bytes that a bitmap decoder can read.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/image.png", exchange -> {
            // The length header gives the PNG's exact size, so the client reads the whole body.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        image = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
        // Builds the service and runs onCreate before any message is delivered.
        handler = Robolectric.buildService(PushHandler.class).create().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Delivers a data message with the Rich style and these keys, and returns what was posted. */
    private Notification push(String... keysAndValues) {
        Bundle data = new Bundle();
        data.putString("asbPush_style", "Rich");
        data.putString("title", "Event");
        data.putString("body", "It starts now");
        data.putString("android_channel_id", "news");
        data.putString("bundle_name", RuntimeEnvironment.getApplication().getPackageName());
        // Arguments come as key and value pairs and override the defaults. A null value stores a
        // null string for its key, which one of the no-post cases relies on.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Clearing first means the list below holds only this message's notification, and null
        // comes back when nothing was posted.
        notifications.cancelAll();
        handler.onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    @Test
    public void richPushPostsABigPictureNotification() {
        Notification posted = push("content_url", image, "icon_url", image);

        assertEquals("news", posted.getChannelId());
        assertEquals("Event", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("It starts now", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.BigPictureStyle.class.getName(), posted.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(posted.getLargeIcon());
        assertEquals(R.drawable.app_icon, posted.getSmallIcon().getResId());
        // Tapping the notification relaunches the game activity, with the message's keys as
        // extras.
        Intent relaunch = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(GalneniaUnityPlayerNativeActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(image, relaunch.getStringExtra("content_url"));
        // Each push's relaunch intent carries that push's own title, not an earlier one.
        assertEquals("Next", shadowOf(push("title", "Next").contentIntent).getSavedIntent().getStringExtra("title"));
    }

    @Test
    public void richPushOptions() {
        // A browser_url replaces the relaunch with an ACTION_VIEW intent for that URL.
        Intent browser = shadowOf(push("browser_url", "https://example.com/news").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());

        // A badge of 0 gives number 0 and a badge of 5 gives 1, so number is not the badge value
        // itself.
        assertEquals(0, push("badge", "0").number);
        assertEquals(1, push("badge", "5").number);
        // An image URL that serves nothing still leads to a notification, but without the
        // big-picture template.
        assertNull(push("content_url", image.replace("image", "missing")).extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void otherPushesPostNothing() {
        // A style other than Rich, no style at all, or a bundle name other than this app's package
        // each post nothing.
        assertNull(push("asbPush_style", "Plain"));
        assertNull(push("asbPush_style", null));
        assertNull(push("bundle_name", "com.example.absent"));
    }
}
