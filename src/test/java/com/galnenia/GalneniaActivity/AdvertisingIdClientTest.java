/*
 * Tests the advertising-ID lookup against a fake Binder registered with the shadow application, so
 * binding needs no real service. The @Before method clears the activity's stored ID and maps the
 * START intent to that Binder. installPlayStore adds the store package that the lookup checks for.
 * offMainThread runs a lookup on a worker thread while pumping the main looper. The tests cover
 * the activity's own lookup at startup, AdvertisingIdLoader, and three failures: a call on the
 * main thread, a missing store package and a refused bind.
 */
package com.galnenia.GalneniaActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Parcel;

import com.galnenia.Launch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdClientTest {
    private static final String START = "com.google.android.gms.ads.identifier.service.START";
    private static final String ID = "38400000-8cf0-11bd-b23e-10b96e40000d";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the Play services advertising-ID service: transaction 1 gives the ID, 2 echoes the flag. */
    @Before
    public void playServices() {
        // Clears the static ID so the startup test's wait for a non-null ID cannot pass on a value
        // left over from an earlier test.
        GalneniaUnityPlayerNativeActivity.setAdvertisingId(null);
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Throws if the caller wrote a different interface token, so a client that sends
                // the wrong descriptor fails the test.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The no-exception header must come first, because the client reads it before the
                // result.
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString(ID);
                } else {
                    reply.writeInt(data.readInt());
                }
                return true;
            }
        };
        // The Binder is handed out only for an intent with this action and package.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(START).setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
    }

    private void installPlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
    }

    /** Runs the call on its own thread, as the activity does, and hands back its outcome. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Pumps the main looper while waiting, so any work the call posts to the main thread can
        // run. Launch.await gives up after five seconds, and task.get then blocks until the task
        // ends.
        Launch.await(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwraps the failure, so assertThrows sees the call's own exception type rather than
            // ExecutionException.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void startLooksUpTheAdvertisingId() throws InterruptedException {
        installPlayStore();
        Launch.activity(null);
        // The activity's lookup finishes some time after setup, so the test waits for the ID to
        // appear before comparing it.
        Launch.await(() -> GalneniaUnityPlayerNativeActivity.getAdvertisingId() != null);
        assertEquals(ID, GalneniaUnityPlayerNativeActivity.getAdvertisingId());
    }

    @Test
    public void loaderReadsTheSameId() throws Exception {
        installPlayStore();
        assertEquals(ID, offMainThread(() -> AdvertisingIdLoader.fetchAdvertisingInfo(app)).getId());
    }

    @Test
    public void lookupFailures() throws Exception {
        // On the test's main thread the call throws IllegalStateException even though the store is
        // not installed yet, so the thread check comes before the package check.
        assertThrows(IllegalStateException.class, () -> AdvertisingIdClient.getAdvertisingIdInfo(app));
        // On a worker thread with no store package, the lookup fails with NameNotFoundException.
        assertThrows(PackageManager.NameNotFoundException.class, () -> offMainThread(() -> AdvertisingIdClient.getAdvertisingIdInfo(app)));
        installPlayStore();
        // With the store present but the bind refused, the lookup reports IOException.
        shadowOf(app).declareActionUnbindable(START);
        assertThrows(IOException.class, () -> offMainThread(() -> AdvertisingIdClient.getAdvertisingIdInfo(app)));
    }
}
