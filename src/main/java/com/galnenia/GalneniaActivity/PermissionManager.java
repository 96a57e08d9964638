/*
 * Static helpers check and request one runtime permission against the activity Unity currently
 * runs in. requestPermission first calls hasPermission and asks the system only when the
 * permission is not yet granted.
 */
package com.galnenia.GalneniaActivity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {

    public static boolean hasPermission(String targetPermission){
        Activity unityActivity = UnityPlayer.currentActivity;
        Context unityContext = unityActivity.getApplicationContext();
        int permissionGrant = unityContext.checkCallingOrSelfPermission(targetPermission);
        return permissionGrant == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(String targetPermission){
        if(!hasPermission(targetPermission)) {
            Activity unityActivity = UnityPlayer.currentActivity;
            // Request code 0 marks this request; the outcome goes to the activity's
            // permission-result callback, not back to this method.
            unityActivity.requestPermissions(new String[]{targetPermission}, 0);
        }
    }
}
