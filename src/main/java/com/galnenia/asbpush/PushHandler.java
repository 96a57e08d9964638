/*
 * Turns Firebase Cloud Messaging data messages into notifications when the data map's
 * "asbPush_style" value is "Rich". onMessageReceived filters the message, and showBigPictureStyle
 * builds the notification from the map's string fields. It fetches an optional big picture and
 * large icon through downloadBitmap on the calling thread, resolves the launch intent and icon of
 * the package named by "bundle_name", creates the channel, and posts. Every post uses notification
 * id 0, so a new rich notification replaces the one before it. Tapping opens "browser_url" if
 * present; otherwise it launches the app with all data entries as string extras.
 */
package com.galnenia.asbpush;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class PushHandler extends FirebaseMessagingService {
    public static String logTag = "asbPush";
    /**
     * Every field is read from the data map, and a missing key yields null. Title and body feed
     * both the plain notification text and the expanded picture view.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void showBigPictureStyle(Map<String, String> data) {
      String bundleName = data.get("bundle_name");
      String title = data.get("title");
      String body = data.get("body");
      Log.i(logTag,"asbPushHandler: ShowBigPictureStyle: body = " + body);
      String channelId = data.get("android_channel_id");
      String sound = data.get("sound");
      String badgeCount = data.get("badge");
      String imageUrl = data.get("content_url");
      Log.i(logTag,"asbPushHandler: ShowBigPictureStyle imageUri = " + imageUrl);
      String iconUrl = null;
      int importance = 0;
      CharSequence name = "";
      Bitmap imageBitmap = null;
      Bitmap iconImageBitmap = null;
      NotificationCompat.BigPictureStyle imageStyle = null;

      // The picture style is applied only when the URL is present and the download decodes.
      // Otherwise imageStyle stays null and setStyle(null) leaves a plain title-and-body
      // notification.
      if (imageUrl != null){
        imageBitmap = downloadBitmap(imageUrl);
        if(imageBitmap != null) {
          imageStyle = new NotificationCompat.BigPictureStyle();
          imageStyle .setBigContentTitle(title);
          imageStyle .setSummaryText(body);
          imageStyle .bigPicture(imageBitmap);
        }
      }

      iconUrl = data.get("icon_url");
      if(iconUrl != null) {
        iconImageBitmap = downloadBitmap(iconUrl);
      }
			PackageManager packageManager = this.getPackageManager();
      // getLaunchIntentForPackage returns null when the named package has no launcher activity or
      // is not installed. In that case the method returns and nothing is posted, after any image
      // downloads already done.
      Intent launch = packageManager.getLaunchIntentForPackage(bundleName);
      if(launch == null) {
        return;
      }
      launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			TaskStackBuilder.create(this).addNextIntentWithParentStack(launch);
      PendingIntent resultPendingIntent;
      String browserUrl = data.get("browser_url");
      Log.i(logTag,"asbPushHandler: ShowBigPictureStyle browserUrl = " + browserUrl);
      // With a browser URL the tap opens that address through an ACTION_VIEW intent, and the data
      // map is not attached.
      if(browserUrl != null) {
        Intent browserLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
        resultPendingIntent = PendingIntent.getActivity(this,0,browserLaunch,PendingIntent.FLAG_IMMUTABLE);
      }else{
        // Each data entry becomes a string extra on the launch intent. Both branches use request
        // code 0, and FLAG_UPDATE_CURRENT makes a matching existing PendingIntent carry this
        // message's extras instead of an older one's.
        for (String key : data.keySet()) {
          launch.putExtra(key, data.get(key));
        }
        resultPendingIntent = PendingIntent.getActivity(this,0,launch,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      }

      // iconId stays 0 if the package lookup throws NameNotFoundException.
      int iconId = 0;
      try {
        ApplicationInfo app = packageManager.getApplicationInfo(bundleName, PackageManager.GET_META_DATA);
        Bundle bundle = app.metaData;
        // The manifest meta-data entry is preferred. getInt returns 0 when the key is absent,
        // which falls back to the application icon.
        iconId = bundle.getInt("com.google.firebase.messaging.default_notification_icon");
        if (iconId == 0) {
          iconId = app.icon;
        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Channels exist only from API 26. Both the id and the visible name come from
      // "android_channel_id". Creating a channel whose id already exists does not reset importance
      // or other settings the user has changed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        importance = NotificationManager.IMPORTANCE_DEFAULT;
        name = channelId;
        NotificationChannel notificationChannel = new NotificationChannel(channelId,name,importance);
        notificationChannel.enableLights(true);
        notificationChannel.setShowBadge(true);
        notificationManager.createNotificationChannel(notificationChannel);
      }
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this,channelId)
        .setSmallIcon(iconId)
        .setAutoCancel(true)
        .setLargeIcon(iconImageBitmap)
        .setContentIntent(resultPendingIntent)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(imageStyle);
          // Any value for "sound", even an empty string, enables the default sound, vibration and
          // lights together.
          if(sound != null) {
            builder.setDefaults(Notification.DEFAULT_ALL);
          }
          // A badge value other than "0" sets the count to 1 rather than the number sent. For
          // example, "5" shows 1, while "0" or no key leaves the number unset.
          if(badgeCount != null) {
            if(!badgeCount.equals("0")) {
              builder.setNumber(1);
            }
          }
            Log.i(logTag,"PushHandler: ShowBigPictureStyle notify");
      notificationManager.notify(0, builder.build());
    }

    /**
     * Fetches the URL over HttpURLConnection on the caller's thread and decodes the stream into a
     * Bitmap. Any exception, including a malformed URL or a network failure, is printed and yields
     * null, as does data that BitmapFactory cannot decode. The connection is always disconnected
     * in finally.
     */
    public Bitmap downloadBitmap(final String url) {
        HttpURLConnection con = null;
        Bitmap imageBitmap = null;
        try {
            URL imageUrl = new URL(url);
            con = (HttpURLConnection) imageUrl.openConnection();
            con.setDoInput(true);
            con.connect();
            try (InputStream inputStream = con.getInputStream()) {
                imageBitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return imageBitmap;
    }

    /**
     * 画像付きプッシュ通知を作る
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
      Log.i(logTag,"asbPushHandler: onMessageReceived");
      Log.i(logTag,"asbPushHandler: onMessageReceived size = " + message.getData().size());
      Log.i(logTag,"asbPushHandler: onMessageReceived getData = " + message.getData());
      Log.i(logTag,"asbPushHandler: onMessageReceived intent = " + message.getData().toString());
      // compareTo(...) == 0 is an exact, case-sensitive match, so "rich" or "Rich " posts nothing.
      // Messages with an empty data map are ignored here too.
      if (message.getData().size() > 0) {
        String asb_style = message.getData().get("asbPush_style");
        Log.i(logTag,"asbPushHandler: onMessageReceived: Style = " + asb_style);
        if (asb_style != null && asb_style.compareTo("Rich") == 0) {
          //asb拡張
          Log.i(logTag,"asbPushHandler: onMessageReceived: go ShowBigPictureStyle");
          showBigPictureStyle(message.getData());
        }
      }
      message.getNotification();
    }
}
