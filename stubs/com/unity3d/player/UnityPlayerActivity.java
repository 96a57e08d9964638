/*
 * Stand-in for the Unity engine's player activity (com.unity3d.player), which is not served
 * anywhere. onCreate makes this the current activity and passes the launch intent's Unity command
 * line (the "unity" extra) through updateUnityCommandLineArguments, keeping what it returns in
 * that extra, where the engine would read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        getIntent().putExtra("unity", updateUnityCommandLineArguments(getIntent().getStringExtra("unity")));
    }
}
