/*
 * Debug logging under a fixed tag that prints only when the app is built debuggable.
 */
package com.mellelia.jackpot.social.invitation;

import android.content.pm.ApplicationInfo;

import com.unity3d.player.UnityPlayer;

public class Log {
    public static void d(CharSequence message) {
        if (getLoggable()) {
            android.util.Log.d(TAG, message.toString());
        }
    }

    /**
     * The first call reads FLAG_DEBUGGABLE through UnityPlayer.currentActivity, which must be set
     * by then, and caches it for every later call.
     */
    private static boolean getLoggable() {
        if (!initialized) {
            loggable = (UnityPlayer.currentActivity.getApplicationInfo().flags
                    &  ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            initialized = true;
        }
        return loggable;
    }

    private static final String TAG = "JackpotSocialInvitation";

    private static boolean loggable;
    private static boolean initialized;
}
