package com.galnenia.GalneniaActivity;

import android.content.Intent;
import android.net.Uri;

import com.galnenia.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test (no assertions, and not in the default run): the start of the program. It plays
 * Android's launcher, starting the game activity with a Unity command line and a deep link, and
 * prints the command line the activity hands Unity and each message the game's scripts receive.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                .setData(Uri.parse("galnenia://open?page=news"))
                .putExtra("unity", "-logFile unity.log");
        ActivityController<GalneniaUnityPlayerNativeActivity> game = Launch.activity(launch);
        System.out.println("Unity command line: " + game.get().getIntent().getStringExtra("unity"));
        game.pause().stop().destroy();
        for (String message : Launch.sentToUnity()) {
            System.out.println("UnitySendMessage " + message);
        }
    }
}
