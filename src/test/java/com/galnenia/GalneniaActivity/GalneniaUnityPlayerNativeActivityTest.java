/*
 * Drives GalneniaUnityPlayerNativeActivity through Launch and checks the results through statics,
 * Robolectric shadows and the log tags that Launch reads. Launch builds the activity from the
 * launch intent and runs setup. The tests cover the startup statics, the notification channel, the
 * immersive flags and lifecycle forwarding to the registered listener. They also cover the
 * graphics flag added to the Unity command line from a config file and the Vulkan dEQP feature,
 * deep links, permissions, the XIGNCODE switch and device IDs. Both the XIGNCODE decision and the
 * listener are static, so each test resets the first before it runs and drops the second
 * afterwards.
 */
package com.galnenia.GalneniaActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.galnenia.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalneniaUnityPlayerNativeActivityTest {

    private static final String CAMERA = "android.permission.CAMERA";

    /** The XIGNCODE decision is kept for the process: each test decides it afresh. */
    @Before
    public void undecideXigncode() throws ReflectiveOperationException {
        // Writes null into the static field by reflection. Passing null as the target works
        // because the field is static, and setAccessible lets reflection reach a non-public field.
        java.lang.reflect.Field decided = GalneniaUnityPlayerNativeActivity.class.getDeclaredField("xigncodeEnabled");
        decided.setAccessible(true);
        decided.set(null, null);
    }

    @After
    public void dropListener() {
        // The listener is held by a shared singleton; if it stayed set, a later test's activity
        // would call into this test's list.
        GalneniaListenerManager.getInstance().setActivityListener(null);
    }

    @Test
    public void startSetsStaticsChannelAndForwardsLifecycle() {
        List<String> calls = new ArrayList<>();
        GalneniaListenerManager.getInstance().setActivityListener(new GalneniaActivityListener() {
            public void onCreate() { calls.add("onCreate"); }
            public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("onActivityResult " + requestCode); }
            public void onStart() { calls.add("onStart"); }
            public void onResume() { calls.add("onResume"); }
            public void onPause() { calls.add("onPause"); }
            public void onRestart() { calls.add("onRestart"); }
            public void onStop() { calls.add("onStop"); }
            public void onDestroy() { calls.add("onDestroy"); }
        });

        // setup has already run create, start and resume by the time this returns. The expected
        // list starts at onStart with no onCreate, so the activity's create never reaches this
        // listener's onCreate.
        ActivityController<GalneniaUnityPlayerNativeActivity> controller = Launch.activity(null);
        GalneniaUnityPlayerNativeActivity activity = controller.get();

        assertSame(activity, GalneniaUnityPlayerNativeActivity.GetActivity());
        assertSame(RuntimeEnvironment.getApplication(), GalneniaUnityPlayerNativeActivity.GetContext());
        assertNotNull(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .getNotificationChannel("asbPushNotificationChannelID"));
        // With a launch intent that carries no data, the only message Unity gets at startup is a
        // URL-scheme call with an empty argument.
        assertEquals(List.of("CommonManager.URLSchemeHandle()"), Launch.sentToUnity());
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Masking with the three flags keeps other visibility bits out of the check, and all three
        // must be set.
        assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);

        // Calls onActivityResult directly between the two lifecycle runs, so request code 7 lands
        // between the second onResume and the final onPause.
        controller.pause().stop().restart().resume();
        activity.onActivityResult(7, 0, null);
        controller.pause().stop().destroy();
        assertEquals(List.of("onStart", "onResume", "onPause", "onStop", "onRestart", "onStart", "onResume",
                "onActivityResult 7", "onPause", "onStop", "onDestroy"), calls);
    }

    /** Launches with the given Unity command line, config file and dEQP level (0: no feature). */
    private static String commandLine(String cmdLine, String config, int deqpLevel) throws IOException {
        // A null config writes nothing, so a file written by an earlier call in the same test
        // stays in place.
        if (config != null) {
            try (FileWriter writer = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "AndroidGraphicsApiConfig.json"))) {
                writer.write(config);
            }
        }
        // Clears the features on every call, so a dEQP level from an earlier launch does not carry
        // over; with a level of 0 the feature is simply absent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).clearSystemAvailableFeatures();
        if (deqpLevel != 0) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = "android.software.vulkan.deqp.level";
            feature.version = deqpLevel;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(feature);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalneniaUnityPlayerNativeActivity.class);
        // Reads the extra as the activity left it after setup, which is where the chosen flag has
        // been appended.
        return Launch.activity(intent.putExtra("unity", cmdLine)).get().getIntent().getStringExtra("unity");
    }

    @Test
    public void graphicsApiGoesOnTheUnityCommandLine() throws IOException {
        // With no config and this dEQP feature level, -force-vulkan is appended after the existing
        // argument, separated by a space.
        assertEquals("-x -force-vulkan", commandLine("-x", null, 0x07E80301));
    }

    @Test
    public void graphicsApiWithoutConfigOrVulkanFeatureIsGles() throws IOException {
        // An empty command line gets the flag with no leading space.
        assertEquals("-force-gles", commandLine("", null, 0));
        // A null command line plus unparsable JSON still ends in -force-gles at this level, so a
        // bad config falls back instead of failing the launch.
        assertEquals("-force-gles", commandLine(null, "{not json", 0x07E70101));
    }

    @Test
    public void forceGles3RuleWinsOverForceVulkan() throws IOException {
        // The model is set so that both rules match, and "pixel" matches it regardless of case.
        // forceGLES3 still wins, even though this dEQP level on its own gives Vulkan in the first
        // graphics test.
        ShadowBuild.setModel("Pixel 9");
        assertEquals("-force-gles", commandLine("", "{\"forceGLES3\":{\"modelContains\":[\"pixel\"]},"
                + "\"forceVulkan\":{\"modelContains\":[\"pixel\"]}}", 0x07E80301));
    }

    @Test
    public void forceVulkanMatchesModelBoardHardwareOrSoc() throws IOException {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setBoard("Tokay");
        ShadowBuild.setHardware("Tensor G4");
        ShadowBuild.setSystemOnChipModel("gs401");
        // Each rule matches one Build field on its own, and level 0 keeps the feature out of the
        // decision. Contains and prefix checks ignore case, socModelEquals matches GS401 against
        // gs401, and the model list still matches with an empty first entry.
        for (String rule : new String[] {"\"modelContains\":[\"\",\"xel 9\"]", "\"boardPrefix\":[\"tok\"]",
                "\"boardContains\":[\"kay\"]", "\"hardwareContains\":[\"sor g\"]", "\"socModelEquals\":[\"GS401\"]"}) {
            assertEquals(rule, "-force-vulkan", commandLine("", "{\"forceVulkan\":{" + rule + "}}", 0));
        }
        // Both keys of a single rule must hold. The SoC model matches, but the board Tokay does
        // not start with "kay", so the rule fails and GLES is chosen.
        assertEquals("-force-gles", commandLine("", "{\"forceVulkan\":{\"socModelEquals\":[\"gs401\"],"
                + "\"boardPrefix\":[\"kay\"]}}", 0));
    }

    @Test
    public void minVulkanDeqpLevelAndConformantSwitch() throws IOException {
        // At the same feature level, a minimum of "2023-1-1" lets Vulkan through while "2023-01"
        // does not, so the form of the string affects the outcome.
        assertEquals("-force-vulkan", commandLine("", "{\"minVulkanDeqpLevel\":\"2023-1-1\"}", 0x07E70101));
        assertEquals("-force-gles", commandLine("", "{\"minVulkanDeqpLevel\":\"2023-01\"}", 0x07E70101));
        // With forceVulkanOnConformant false, the level that gave Vulkan in the first graphics
        // test adds no flag at all, so the command line stays "-x".
        assertEquals("-x", commandLine("-x", "{\"forceVulkanOnConformant\":false}", 0x07E80301));
    }

    @Test
    public void deepLinkIsGivenOnceAndNewLinksReachUnity() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?id=1"),
                RuntimeEnvironment.getApplication(), GalneniaUnityPlayerNativeActivity.class);
        ActivityController<GalneniaUnityPlayerNativeActivity> controller = Launch.activity(launch);
        // getIntentData hands out the launch link once and returns null on the next call.
        assertEquals("game://open?id=1", GalneniaUnityPlayerNativeActivity.getIntentData());
        assertNull(GalneniaUnityPlayerNativeActivity.getIntentData());

        // A new intent sends the link to Unity and also makes it readable again through
        // getIntentData.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://gift")));
        assertTrue(Launch.sentToUnity().contains("CommonManager.URLSchemeHandle(game://gift)"));
        assertEquals("game://gift", GalneniaUnityPlayerNativeActivity.getIntentData());
    }

    @Test
    public void permissionIsAskedOnlyWhenNotGranted() {
        GalneniaUnityPlayerNativeActivity activity = Launch.activity(null).get();
        // Once the permission is granted, requestPermission asks nothing of the system.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        assertTrue(PermissionManager.hasPermission(CAMERA));
        PermissionManager.requestPermission(CAMERA);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        assertFalse(PermissionManager.hasPermission(CAMERA));
        PermissionManager.requestPermission(CAMERA);
        // Once the permission is denied, it requests just that permission with request code 0.
        assertArrayEquals(new String[] {CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionResultsReachUnity() {
        GalneniaUnityPlayerNativeActivity activity = Launch.activity(null).get();
        String[] asked = {CAMERA};
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // A denial while a rationale should be shown maps to OnDeny; a denial with no rationale
        // maps to OnDenyAndNeverAskAgain.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // Between them, this call with request code 1 and the next one with empty arrays add a
        // single OnDeny, as the total of five messages shows.
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
        // subList skips index 0, which holds the URL-scheme message sent at startup.
        assertEquals(List.of("UniAndroidPermission.OnAllow()", "UniAndroidPermission.OnDeny()",
                "UniAndroidPermission.OnDenyAndNeverAskAgain()", "UniAndroidPermission.OnDeny()"), Launch.sentToUnity().subList(1, 5));
        assertEquals(5, Launch.sentToUnity().size());
    }

    @Test
    public void xigncodeOffGivesDeveloperCookies() {
        // Without the meta-data, XIGNCODE stays off. The cookie calls return DEVELOPER whatever
        // the seed, and no client call is logged under XIGNCODE.
        Launch.activity(null).pause().stop().destroy();
        assertFalse(GalneniaUnityPlayerNativeActivity.IsEnableXIGNCODE());
        assertEquals("DEVELOPER", GalneniaUnityPlayerNativeActivity.Xigncode_GetCookieCode2("seed"));
        assertEquals("DEVELOPER", GalneniaUnityPlayerNativeActivity.Xigncode_GetCookieCode3("seed"));
        GalneniaUnityPlayerNativeActivity.Xigncode_SetUserInfo("user");
        assertEquals(List.of(), Launch.logged("XIGNCODE"));
    }

    @Test
    public void xigncodeOnFromMetaDataGoesToTheClient() {
        // The flag has to be in the application's meta-data before the launch that decides the
        // switch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.metaData.putBoolean("com.galnenia.xigncode.enable", true);
        ActivityController<GalneniaUnityPlayerNativeActivity> controller = Launch.activity(null);
        assertTrue(GalneniaUnityPlayerNativeActivity.IsEnableXIGNCODE());
        // The switch is on, but the client's init is expected to fail here, which shows up as an
        // error log ending in info=InitFail.
        assertTrue(ShadowLog.getLogsForTag("GalneniaUnityPlayerNativeActivity").stream()
                .anyMatch(item -> item.type == android.util.Log.ERROR && item.msg.endsWith("info=InitFail")));

        // With the client not initialised, the cookie calls return null instead of DEVELOPER.
        assertNull(GalneniaUnityPlayerNativeActivity.Xigncode_GetCookieCode2("seed"));
        assertNull(GalneniaUnityPlayerNativeActivity.Xigncode_GetCookieCode3("seed"));
        GalneniaUnityPlayerNativeActivity.Xigncode_SetUserInfo("user");
        controller.pause().stop().destroy();
        // Each forwarded call is logged with a not-initialised marker in call order, from the
        // onResume in setup through to cleanup on destroy.
        assertEquals(List.of("onResume (not initialised)", "getCookie2 seed (not initialised)",
                "getCookie3 seed (not initialised)", "setUserInfo user (not initialised)",
                "onPause (not initialised)", "cleanup (not initialised)"), Launch.logged("XIGNCODE"));
    }

    @Test
    public void deviceIds() {
        // Each byte becomes two upper-case hex digits, with a leading zero for small values: 0x0A
        // gives 0A.
        assertEquals("0A10", GalneniaUnityPlayerNativeActivity.arrayToHexString(new byte[] {0x0A, 0x10}));
        // Bytes are read as unsigned: -1 gives FF rather than a sign-extended value.
        assertEquals("FF", GalneniaUnityPlayerNativeActivity.arrayToHexString(new byte[] {-1}));
        String widevineId = GalneniaUnityPlayerNativeActivity.getWidevineId();
        // The test accepts either the fixed dashed form or upper-case hex made of whole bytes.
        assertTrue(widevineId, widevineId.equals("00000000-0000-0000-0000-000000000000") || widevineId.matches("([0-9A-F]{2})+"));
    }
}
