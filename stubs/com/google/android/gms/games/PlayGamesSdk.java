/*
 * Stand-in for the Play Games sign-in SDK, a sign-in service that is not rebuilt here:
 * initialize does nothing more.
 */
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    public static void initialize(Context context) {
    }
}
