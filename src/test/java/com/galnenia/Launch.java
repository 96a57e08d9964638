package com.galnenia;

import android.content.Intent;
import android.os.Looper;

import com.galnenia.GalneniaActivity.GalneniaUnityPlayerNativeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Launches the game activity as Android's launcher does, and reads what Unity was sent. */
public final class Launch {
    public static ActivityController<GalneniaUnityPlayerNativeActivity> activity(Intent intent) {
        if (intent == null) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        return Robolectric.buildActivity(GalneniaUnityPlayerNativeActivity.class, intent).setup();
    }

    /** Each UnitySendMessage as "Object.method(message)", in order. */
    public static List<String> sentToUnity() {
        return logged("Unity");
    }

    /** The messages logged under this tag, in order. */
    public static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until work on other threads makes done true, for at most five seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
