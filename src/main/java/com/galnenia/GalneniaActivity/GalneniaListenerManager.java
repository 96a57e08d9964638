/*
 * Forwards Activity lifecycle and activity-result events to one registered listener through a
 * lazily created, process-wide instance. Callers get the instance with getInstance(), register a
 * receiver with setActivityListener(), and each on* call then goes straight to that receiver with
 * its arguments unchanged.
 */
package com.galnenia.GalneniaActivity;

import android.content.Intent;

/**
 * 基本コールバック親クラスと各プラグインの紐づけを行うマネージャ
 */
public class GalneniaListenerManager
{
    /**
     * Created on the first getInstance() call and kept for the life of the process.
     */
    private static GalneniaListenerManager	_instance = null;

    /**
     * @return シングルトンインスタンス
     */
    static public GalneniaListenerManager getInstance()
    {
        if( _instance == null )
        {
            _instance = new GalneniaListenerManager();
        }

        return _instance;
    }

    /**
     * インスタンスを取得できないようにprivate
     */
    private GalneniaListenerManager()
    {
    }

    /**
     * Only one listener is held, so a later setActivityListener() replaces the earlier one, and
     * passing null stops all forwarding.
     */
    private GalneniaActivityListener activityListener;

    /**
     * 登録するリスナー
     * @param listener
     */
    public void setActivityListener(final GalneniaActivityListener listener)
    {
        activityListener = listener;
    }

    public void onRestart()
    {
        // This null guard is shared by every forwarding method, so events that arrive before a
        // listener is registered are silently dropped.
        if (activityListener == null) return;

        activityListener.onRestart();
    }

    public void onStart()
    {
        if (activityListener == null) return;

        activityListener.onStart();
    }

    public void onResume()
    {
        if (activityListener == null) return;

        activityListener.onResume();
    }

    public void onPause()
    {
        if (activityListener == null) return;

        activityListener.onPause();
    }

    public void onStop()
    {
        if (activityListener == null) return;

        activityListener.onStop();
    }

    public void onDestroy()
    {
        if (activityListener == null) return;

        activityListener.onDestroy();
    }

    /**
     * The request code, result code and Intent go through as received, and the Intent may be null.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (activityListener == null) return;

        activityListener.onActivityResult(requestCode, resultCode, data);
    }

}
