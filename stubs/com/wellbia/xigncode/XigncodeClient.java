/*
 * Stand-in for the XIGNCODE anti-cheat client, which is licence-bound and not served anywhere.
 * No licence can be checked here, so initialize always refuses with a nonzero code; the client then
 * stays uninitialised, hands out no cookie and only logs the calls it gets (tag "XIGNCODE").
 */
package com.wellbia.xigncode;

import android.app.Activity;
import android.util.Log;

public class XigncodeClient {
    /** The code initialize returns when the licence is refused. */
    private static final int LICENSE_REFUSED = 0xE0010004;

    private static final XigncodeClient instance = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Activity activity, String license, String param, XigncodeClientSystem.Callback callback) {
        callback.OnLog("licence refused");
        return LICENSE_REFUSED;
    }

    public String getCookie2(String seed) {
        return cookie("getCookie2", seed);
    }

    public String getCookie3(String seed) {
        return cookie("getCookie3", seed);
    }

    public void setUserInfo(String info) {
        log("setUserInfo " + info);
    }

    public void onPause() {
        log("onPause");
    }

    public void onResume() {
        log("onResume");
    }

    public void cleanup() {
        log("cleanup");
    }

    /** Nothing is ever initialised, so there is no cookie to hand out. */
    private String cookie(String call, String seed) {
        log(call + " " + seed);
        return null;
    }

    private void log(String call) {
        Log.i("XIGNCODE", call + " (not initialised)");
    }
}
