/*
 * Static hooks called from the Unity activity's lifecycle. Launch and new intents are checked for
 * the notification marker extra and passed to UnityBridge. onResume and onStop flip the shared
 * sInBackground flag, which LocalNotificationReceiver reads to choose between posting a system
 * notification and delivering to Unity directly.
 */
package com.mellelia.jackpot.notification;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class ActivityCallback {
    /**
     * Starts true, so a broadcast that arrives before the first onResume is posted as a system
     * notification.
     */
    static public Boolean sInBackground = true;

    public static void onCreate(Bundle savedInstanceState){
        Intent intent = UnityPlayer.currentActivity.getIntent();
        onIntent(intent, true);
    }

    public static void onNewIntent(Intent intent){
        onIntent(intent, false);
    }

    public static void onResume(){
        Log.setLoggable(debuggable());
        sInBackground = false;
    }

    public static void onStop(){
        sInBackground = true;
    }

    static public void onIntent(Intent intent, boolean cold){
        Bundle bundle = intent.getExtras();
        if(bundle != null && bundle.getBoolean(NotificationUtil.INTENT_KEY, false)){
            // Only the cold path, the intent the activity was started with, reports a launch; both
            // paths then report the notification itself.
            if(cold){
                UnityBridge.onLaunchedWithNotification(bundle);
            }
            UnityBridge.onReceiveNotification(bundle);
        }
    }

    static private boolean debuggable() {
        return 0 != (UnityPlayer.currentActivity.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE);
    }
}
