/*
 * Records the last URL opened through a scheme launch in private SharedPreferences and forwards it
 * to Unity's PlatformMessageReceiver; getLastOpenUrlString lets Unity read the stored value later.
 */
package com.mellelia.jackpot.platformmessage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@SuppressWarnings("unused") // 外部から呼ばれるメソッド
public class UnityBridge {
    /**
     * Returns null until a URL has been stored; nothing here clears the value, so it outlives
     * later launches.
     */
    public static String getLastOpenUrlString() {
        SharedPreferences pref =
                UnityPlayer.currentActivity.getSharedPreferences(PREF_NAME,
                        Context.MODE_PRIVATE);
        return pref.getString(PREF_KEY_LAST_OPEN_URL_STRING, null);
    }

    public static void obtainUrlScheme(Intent intent) {
        if (intent != null && intent.getData() != null) {
            String dataString = intent.getDataString();
            Log.d("JackpotPlatformMessage", "UnityBridge : Launch With Url Scheme : " + dataString);

            SharedPreferences pref =
                    UnityPlayer.currentActivity.getSharedPreferences(PREF_NAME,
                            Context.MODE_PRIVATE);
            // Saved before the Unity message is sent; apply writes to disk in the background but
            // updates the in-memory copy at once, so getLastOpenUrlString already sees it.
            pref.edit().putString(PREF_KEY_LAST_OPEN_URL_STRING, dataString).apply();
            UnityPlayer.UnitySendMessage("PlatformMessageReceiver", "OnLaunchWithUrlScheme", dataString);
        }
    }

    public static final String PREF_NAME = "com.mellelia.jackpot.platformmessage";
    public static final String PREF_KEY_LAST_OPEN_URL_STRING = "PREF_KEY_LAST_OPEN_URL_STRING";
}
