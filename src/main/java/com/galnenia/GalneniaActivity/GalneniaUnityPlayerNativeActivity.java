/*
 * Hosts the Unity player and gives Unity-side code static helpers for device IDs, intent URIs,
 * image saving and XIGNCODE calls. onCreate stores this activity and the application context in
 * static fields that those helpers read, so they depend on onCreate having run first. It also
 * starts XIGNCODE when enabled, starts a background thread that fetches the advertising ID, and
 * creates a notification channel. Lifecycle callbacks are forwarded to GalneniaListenerManager and, when
 * enabled, to the XIGNCODE client. Before Unity starts, updateUnityCommandLineArguments picks a
 * graphics API flag. It uses an optional JSON config in the app's files directory, device name
 * rules and the device's Vulkan dEQP feature level.
 */
package com.galnenia.GalneniaActivity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.games.PlayGamesSdk;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalneniaUnityPlayerNativeActivity
        extends UnityPlayerActivity
        implements XigncodeClientSystem.Callback
{
    private static String     logTag          = "GalneniaUnityPlayerNativeActivity";
    /**
     * Set in onCreate and read by the static helpers; it stays null until the first onCreate, so
     * getIntentData would throw if called earlier.
     */
    private static GalneniaUnityPlayerNativeActivity activity;
    private static Context    appContext;
    private static String     advertisingId;
    private static GalneniaListenerManager lifecycleHelper;
    /**
     * Cached XIGNCODE decision; null means not yet decided, and once set it is never recomputed
     * for the life of the process.
     */
    private static Boolean    xigncodeEnabled;

    /* 利用しているactivityを取得する
    * */
    public static Activity GetActivity(){
        return activity;
    }

    public static Context GetContext(){
        return appContext;
    }

    /**
     * Manifest meta-data wins when present; otherwise the current package name must be in a fixed
     * list. While appContext is still null it returns false without caching, so a call made before
     * onCreate is decided again later.
     */
    public static boolean IsEnableXIGNCODE(){
        if(null != xigncodeEnabled){
            return xigncodeEnabled.booleanValue();
        }

        if(null == appContext){
            return false;
        }

        final Boolean metaDataEnabled = readXigncodeMetaData();
        final boolean enabled;
        if(null != metaDataEnabled){
            enabled = metaDataEnabled.booleanValue();
        }else{
            final List<String> xigncodePackageList = Arrays.asList(
                    "com.bandainamcoent.saoif",
                    "com.bandainamcoent.saoifww"
            );
            enabled = xigncodePackageList.contains(appContext.getPackageName());
        }
        xigncodeEnabled = Boolean.valueOf(enabled);
        Log.d(logTag, "XIGNCODE enabled=" + enabled
                + " (meta-data=" + metaDataEnabled
                + ", package=" + appContext.getPackageName() + ")");
        return enabled;
    }

    /* 渡された画像をデバイスの画像フォルダに保存する
    * */
    public static boolean SaveImageMediaStore(String fileName){
        // Works only on SDK 29 and above; older devices get false and no task is started.
        int osVersion = Build.VERSION.SDK_INT;
        Log.d(logTag, "SDKversion " + osVersion);
        if(osVersion < Build.VERSION_CODES.Q){
            return false;
        }

        Log.d(logTag, "SaveImageMediaStore " + fileName);

        ImageSaver imageSaveTask = new ImageSaver();
        imageSaveTask.setFileName(fileName);

        // The save runs on a new thread, so true only means the task was started, not that the
        // image was written.
        Thread thread = new Thread(imageSaveTask);
        thread.start();

        return true;
    }

    /**
     * With XIGNCODE off, both cookie getters return the fixed string "DEVELOPER" instead of asking
     * the client.
     */
    public static String Xigncode_GetCookieCode2(String s) {
        if (IsEnableXIGNCODE())
            return XigncodeClient.getInstance().getCookie2(s);
        else
            return "DEVELOPER";
    }

    public static String Xigncode_GetCookieCode3(String s) {
        if (IsEnableXIGNCODE())
            return XigncodeClient.getInstance().getCookie3(s);
        else
            return "DEVELOPER";
    }

    public static void Xigncode_SetUserInfo(String userInfo) {
        if (IsEnableXIGNCODE())
            XigncodeClient.getInstance().setUserInfo(userInfo);
    }

    static Context getAppContext() {
        return appContext;
    }

    /* デバイス情報の照合方法 */
    private enum MatchMode {
        CONTAINS,
        PREFIX,
        EQUALS
    }

    public void Initialize(){

    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. For example, byte -1 is
     * masked to 255 and gives "FF", and {0x0A, 0x10} gives "0A10". A null array throws on
     * data.length.
     */
    public static String arrayToHexString(byte[] data) {

        char[] hexChars = "0123456789ABCDEF".toCharArray();

        char[] chars = new char[data.length * 2];

        for (int i = 0; i < data.length; i++) {
            int unsignedData = data[i] & 0xff;
            chars[i * 2] = hexChars[unsignedData >>> 4];
            chars[i * 2 + 1] = hexChars[unsignedData & 0x0f];
        }
        return new String(chars);
    }

    // 権限確認を行っているUnityにメッセージを送信
    private void sendPermissionMessage(String result){
        // Targets the Unity object UniAndroidPermission, using the result string as the method
        // name and an empty argument.
        UnityPlayer.UnitySendMessage("UniAndroidPermission", result, "");
    }

    /* Advertising Identifier（Googleの広告ID）を取得する
    * */
    public static String getAdvertisingId(){
        return advertisingId;
    }
    static void setAdvertisingId(String id){
        advertisingId = id;
    }

    /* Intentでアプリに渡されたデータを取得する
    * */
    public static String getIntentData() {
        // Returns the intent's URI at most once. After reading, the activity's intent is set to
        // null, so later calls find no intent and return null until onNewIntent stores a new one.
        String uriString = null;

        Intent intent = activity.getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                activity.setIntent(null);	//一度取り出したらintentデータをクリア
                uriString = uri.toString();
            }
        }

        return uriString;
    }

    /* WidevineIDを取得する
     * */
    public static String getWidevineId() {
        // This fallback is returned whenever creating MediaDrm or reading the property throws.
        String widevineId = "00000000-0000-0000-0000-000000000000";

        final UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
        MediaDrm widevineMediaDrm = null;
        try {
            widevineMediaDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] widevineByteArray = widevineMediaDrm.getPropertyByteArray(
                MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            String id =  GalneniaUnityPlayerNativeActivity.arrayToHexString(widevineByteArray);
            Log.d(logTag, "WidevineID :" + id);

            widevineId = id;
        } catch(Exception e) {
            // MediaDrmが使えない場合ここに来る
        } finally {
            // release() rather than close(), which needs API 28.
            if (widevineMediaDrm != null) {
                widevineMediaDrm.release();
            }
        }

        return widevineId;
    }

    /*PlayGamesSdk.initialize API を呼び出す*/
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate runs before PlayGamesSdk.initialize and before the static fields are set.
        Log.d(logTag, "OnCreate begin.");

        // Googleログイン用の初期化
        super.onCreate(savedInstanceState);
        PlayGamesSdk.initialize(this);


        View decorView = getWindow().getDecorView();
        // Hide Navigation bar
        int uiOptions =  View.SYSTEM_UI_FLAG_FULLSCREEN    // ステータスバーを非表示
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY     // スワイプしても一時的な表示にとどめる
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;     // Navigation Barを非表示
        decorView.setSystemUiVisibility(uiOptions);

        // 変数初期化
        activity          = this;
        // appContext must be set before the IsEnableXIGNCODE call below, which would otherwise
        // return false.
        appContext        = getApplicationContext();
        lifecycleHelper   = GalneniaListenerManager.getInstance();

        // XIGNCODE3の初期化
        if (IsEnableXIGNCODE()) {
            // A nonzero result is passed to OnHackDetected with info "InitFail", which only logs
            // it; startup continues.
            int code = XigncodeClient.getInstance().initialize(this, "XIGNCODE_LICENSE_KEY", "", this);
            Log.d(logTag, "XIGNCODE initialize result=0x" + Integer.toHexString(code));
            if (code != 0) {
                OnHackDetected(code, "InitFail");
            }
        }

        // AdvertisingID取得開始
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // getAdvertisingIdInfo rejects the main thread, so the lookup runs on its own
                // thread. Any failure is only printed, and advertisingId then stays null.
                try {
                    AdvertisingIdClient.AdvertisingIdInfo idInfo = AdvertisingIdClient.getAdvertisingIdInfo(GalneniaUnityPlayerNativeActivity.getAppContext());
                    String adId = idInfo.getAdvertisingId();

                    GalneniaUnityPlayerNativeActivity.setAdvertisingId(adId);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Android8.0(api 26)対応処理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so older devices skip this block
            // entirely.
            final String channelId = "asbPushNotificationChannelID";
            final CharSequence channelName = "asbPushNotification";
            final int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationManager notifyManager = getSystemService(NotificationManager.class);
            notifyManager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }

        Log.d(logTag, "OnCreate end.");
    }

    /*  XIGNCODEのログ出力コールバック
    * */
    @Override
    public void OnLog(String trace)
    {
        Log.d(logTag, "XIGNCODE OnLog: " + trace);
    }

    /*  XIGNCODEのパケット送信コールバック（何も送信しない）
    * */
    @Override
    public int SendPacket(byte[] packet)
    {
        return 0;
    }

    /* 허가 요구의 콜백
    * */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 0 is handled, and only the first permission's result is read. The
        // outcome chooses the Unity method name: granted, denied with rationale still allowed (or
        // the request was interrupted and its arrays are empty), or denied for good.
        switch (requestCode) {
            case 0: // 허가 요구코드 지정 됨
                if (grantResults.length == 0) {
                    sendPermissionMessage("OnDeny");
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendPermissionMessage("OnAllow");
                } else if  (shouldShowRequestPermissionRationale(permissions[0])){
                    sendPermissionMessage("OnDeny");
                } else {
                    sendPermissionMessage("OnDenyAndNeverAskAgain");
                }
                break;
        }
    }

    /*  XIGNCODEがハックを検知した際のコールバック
    * */
    @Override
    public void OnHackDetected(int code, String info) {
        Log.e(logTag, "XIGNCODE OnHackDetected code=0x" + Integer.toHexString(code) + " info=" + info);
    }

    @Override
    protected void onDestroy ()
    {
        Log.d(logTag, "OnDestroy begin.");
        // In every lifecycle method here, lifecycleHelper is notified before super, while XIGNCODE
        // is handled after super.
        lifecycleHelper.onDestroy();
        super.onDestroy();

        // XIGNCODE3の終了処理
        if (IsEnableXIGNCODE()) {
            XigncodeClient.getInstance().cleanup();
        }

        Log.d(logTag, "OnDestroy end.");
    }

    /* 外部から渡されたIntentを受け取る
    * */
    @Override
    protected void onNewIntent (Intent intent){
        Log.d(logTag, "OnNewIntent begin.");
        super.onNewIntent(intent);

        // Storing the new intent lets a later getIntentData return this URI as well, besides the
        // direct message below.
        setIntent(intent);

        // 外部アプリからuriが送られていたらそれをユニティに送る
        Uri uri = intent.getData();
        if (uri != null){
            Log.d(logTag, "onNewIntent uri = " + uri.toString());
            UnityPlayer.UnitySendMessage("CommonManager", "URLSchemeHandle", uri.toString());
        }

        Log.d(logTag, "OnNewIntent end.");
    }

    @Override
    protected void onPause ()
    {
        Log.d(logTag, "OnPause begin.");

        lifecycleHelper.onPause();
        super.onPause();

        // XIGNCODE3のpause処理
        if (IsEnableXIGNCODE()) {
            XigncodeClient.getInstance().onPause();
        }

        Log.d(logTag, "OnPause end.");
    }

    @Override
    public void onRestart ()
    {
        Log.d(logTag, "OnRestart begin.");
        lifecycleHelper.onRestart();
        super.onRestart();
        Log.d(logTag, "OnRestart end.");
    }

    @Override
    protected void onStop ()
    {
        Log.d(logTag, "OnStop begin.");
        lifecycleHelper.onStop();
        super.onStop();
        Log.d(logTag, "OnStop end.");
    }

    @Override
    protected void onResume ()
    {
        Log.d(logTag, "OnResume begin.");
        lifecycleHelper.onResume();
        super.onResume();

        // XIGNCODE3のresume処理
        if (IsEnableXIGNCODE()) {
            XigncodeClient.getInstance().onResume();
        }

        // Intentがなくても一度送り、リセットする
        UnityPlayer.UnitySendMessage("CommonManager", "URLSchemeHandle", "");

        Log.d(logTag, "OnResume end.");
    }

    @Override
    public void onStart ()
    {
        Log.d(logTag, "OnStart begin.");
        lifecycleHelper.onStart();
        super.onStart();
        Log.d(logTag, "OnStart end.");
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        Log.d(logTag, "OnActivityResult begin.");

        // super.onActivityResult is not called, so results reach only lifecycleHelper.
        lifecycleHelper.onActivityResult(requestCode, resultCode, data);

        Log.d(logTag, "OnActivityResult end.");
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        try {
            // A null choice leaves cmdLine untouched. Otherwise the flag is appended after a
            // space, or used alone when cmdLine is null or empty; for example "-x" becomes "-x
            // -force-vulkan". Any exception returns the original cmdLine.
            String graphicsApi = this.chooseGraphicsApi();
            if (graphicsApi != null) {
                Log.d(logTag, "GraphicsAPI: inject " + graphicsApi);

                cmdLine = (cmdLine != null && cmdLine.length() != 0) ? cmdLine + " " + graphicsApi : graphicsApi;
            }
        } catch (Exception ex) {
            Log.e(logTag, "updateUnityCommandLineArguments error", ex);
        }
        return cmdLine;
    }

    /* 含むかどうかのチェック
    * */
    private boolean matchesAny(JSONArray patterns, String actual, MatchMode mode) {
        // An empty device value never matches, and blank or missing entries are skipped, so a list
        // holding only empty strings matches nothing.
        if (patterns == null || actual == null || actual.length() == 0) {
            return false;
        }

        for (int i = 0; i < patterns.length(); i += 1) {
            String expected = patterns.optString(i, null);
            if (expected == null || expected.length() == 0) {
                continue;
            }

            switch (mode) {
                case CONTAINS:
                    if (actual.contains(expected)) return true;
                    break;
                case PREFIX:
                    if (actual.startsWith(expected)) return true;
                    break;
                case EQUALS:
                    if (actual.equals(expected)) return true;
                    break;
            }
        }

        return false;
    }

    /* 起動引数で指定するグラフィックスAPIを決定する
     * */
    private String chooseGraphicsApi() {
        // The forceGLES3 rule is checked first, so a device matching both rules gets GLES. A
        // device that meets the dEQP level gets Vulkan unless forceVulkanOnConformant is false;
        // then null leaves the command line unchanged. Every other device gets GLES. With no
        // config, both rules fail and the default minimum level applies.
        JSONObject config = this.loadGraphicsConfig();

        if (this.matchesDeviceRule(config, "forceGLES3")) {
            Log.d(logTag, "GraphicsAPI: device in forceGLES3 blocklist.");
            return "-force-gles";
        }

        if (this.matchesDeviceRule(config, "forceVulkan")) {
            Log.d(logTag, "GraphicsAPI: device in forceVulkan allowlist.");
            return "-force-vulkan";
        }

        boolean isCompatible = this.hasVulkanDeqpLevel(config);
        if (isCompatible) {
            return this.isForceVulkanOnConformant(config) ? "-force-vulkan" : null;
        }
        return "-force-gles";
    }

    /* Vulkanの確認
     * */
    private boolean isForceVulkanOnConformant(JSONObject config) {
        // With no config file, or no such key, devices that meet the level are forced to Vulkan.
        if (config == null) {
            return true;
        }
        return config.optBoolean("forceVulkanOnConformant", true);
    }

    /* Vulkanレベルが最低値を満たしているかのチェック
     * */
    private boolean hasVulkanDeqpLevel(JSONObject config) {
        // Below API 30 the device is treated as not meeting the level, which leads to GLES.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }

        // The configured minimum replaces this default only when it parses to a positive value, so
        // a malformed string keeps the default.
        int minVulkanDeqpLevel = 0x07E80301;
        if (config != null) {
            int parsed = parseVulkanLevel(config.optString("minVulkanDeqpLevel", null));
            if (parsed > 0) {
                minVulkanDeqpLevel = parsed;
            }
        }

        try {
            FeatureInfo[] features = getPackageManager().getSystemAvailableFeatures();
            // Only the first feature with this name is compared. If none is listed, the loop ends
            // and the method returns false.
            for (FeatureInfo feature : features) {
                if (!"android.software.vulkan.deqp.level".equals(feature.name)) {
                    continue;
                }
                Log.d(logTag, "GraphicsAPI: dEQP level=0x" + Integer.toHexString(feature.version)
                        + " min=0x" + Integer.toHexString(minVulkanDeqpLevel));
                return feature.version >= minVulkanDeqpLevel;
            }
        } catch (Exception ex) {
            Log.w(logTag, "dEQP check failed", ex);
        }
        return false;
    }

    /* Vulkanのレベルをparseして管理しやすい値に変換する
    * */
    private int parseVulkanLevel(String value) {
        if (value == null || value.length() == 0) {
            return 0;
        }

        try {
            // Packs "variant-major-minor" into one int: variant from bit 16 up, major in bits 8 to
            // 15, and minor in the low byte, so levels compare as plain numbers. For example,
            // "1-2-3" gives 0x10203. A wrong part count or a non-numeric part returns 0, which the
            // caller treats as unset.
            String[] parts = value.trim().split("-");
            if (parts.length != 3) {
                return 0;
            }
            int variant = Integer.parseInt(parts[0]);
            int major = Integer.parseInt(parts[1]);
            int minor = Integer.parseInt(parts[2]);
            return (variant << 16) | (major << 8) | minor;
        } catch (Exception ex) {
            return 0;
        }
    }

    /* 設定ファイルを読み込む
     * */
    private JSONObject loadGraphicsConfig() {
        try {
            // Only this file in internal storage is read. A missing file, empty content or invalid
            // JSON all give null, which every rule check treats as no config.
            File localFile = new File(this.getFilesDir(), "AndroidGraphicsApiConfig.json");
            if (localFile.exists()) {
                String content = this.readStream(new FileInputStream(localFile));
                if (content != null && content.length() > 0) {
                    return new JSONObject(content);
                }
            }
        } catch (Exception ex) {
            Log.w(logTag, "graphics config(cache) read failed", ex);
        }
        return null;
    }

    /* 端末情報が設定のルールに該当するかのチェック
     * */
    private boolean matchesDeviceRule(JSONObject config, String ruleName) {
        if (config == null) {
            return false;
        }

        // A missing rule, or one that is not a JSON object, never matches.
        JSONObject rule = config.optJSONObject(ruleName);
        if (rule == null) {
            return false;
        }

        // Hardware, board and model are lowercased, so their patterns must be lowercase to match.
        // The SoC model is uppercased below, so socModelEquals entries must be uppercase.
        String hardware = this.normalizeDeviceField(Build.HARDWARE);
        String board = this.normalizeDeviceField(Build.BOARD);
        String model = this.normalizeDeviceField(Build.MODEL);
        String socModel = "";
        // Build.SOC_MODEL exists only from API 31; before that socModel stays empty and the
        // socModelEquals check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL != null) {
            socModel = Build.SOC_MODEL.toUpperCase();
        }

        // Checks run in order and stop at the first hit; any single hit makes the whole rule
        // match.
        if (this.matchesAny(rule.optJSONArray("hardwareContains"), hardware, MatchMode.CONTAINS)) return true;
        if (this.matchesAny(rule.optJSONArray("boardPrefix"), board, MatchMode.PREFIX)) return true;
        if (this.matchesAny(rule.optJSONArray("boardContains"), board, MatchMode.CONTAINS)) return true;
        if (this.matchesAny(rule.optJSONArray("modelContains"), model, MatchMode.CONTAINS)) return true;
        return socModel.length() > 0 && this.matchesAny(rule.optJSONArray("socModelEquals"), socModel, MatchMode.EQUALS);
    }

    private String normalizeDeviceField(String value) {
        return value == null ? "" : value.toLowerCase();
    }
    private String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            // Bytes are decoded as UTF-8. The finally block closes the stream even when reading
            // throws, and close errors are ignored.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            try {
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns null when the key is absent or the lookup throws, so the caller falls back to the
     * package list. A present key is read as a boolean that defaults to false. Needs appContext to
     * be non-null.
     */
    private static Boolean readXigncodeMetaData() {
        try {
            ApplicationInfo applicationInfo = appContext.getPackageManager().getApplicationInfo(
                    appContext.getPackageName(),
                    PackageManager.GET_META_DATA
            );
            if (null != applicationInfo && null != applicationInfo.metaData
                    && applicationInfo.metaData.containsKey("com.galnenia.xigncode.enable")) {
                return Boolean.valueOf(applicationInfo.metaData.getBoolean("com.galnenia.xigncode.enable", false));
            }
        } catch (Exception ex) {
            Log.w(logTag, "XIGNCODE meta-data read failed", ex);
        }
        return null;
    }
}
