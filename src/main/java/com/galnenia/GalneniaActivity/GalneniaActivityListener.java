/*
 * Declares callbacks matching the Android activity lifecycle stages plus activity results, for
 * code that must react to each stage.
 */
package com.galnenia.GalneniaActivity;

import android.content.Intent;

public interface GalneniaActivityListener {
    void onCreate();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onStart();
    void onResume();
    void onPause();
    void onRestart();
    void onStop();
    void onDestroy();
}
