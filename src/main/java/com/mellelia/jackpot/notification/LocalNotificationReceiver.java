/*
 * Handles a fired local-notification broadcast. It reads the fields from the intent extras and
 * looks up the stored record; a missing record, whether cancelled or never saved, means nothing
 * happens. It drops one-shot records. Then it either posts a system notification while the
 * activity is in the background, or passes the extras to UnityBridge while it is in the
 * foreground.
 */
package com.mellelia.jackpot.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent receiveIntent) {
        // A missing id extra reads as 0, which then looks up the record stored for id 0.
        int notificationId = receiveIntent.getIntExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, 0);
        String title = receiveIntent.getStringExtra(NotificationUtil.INTENT_KEY_TITLE);
        String message = receiveIntent.getStringExtra(NotificationUtil.INTENT_KEY_MESSAGE);
        String soundName = receiveIntent.getStringExtra(NotificationUtil.INTENT_KEY_SOUND_NAME);
        String userInfo = receiveIntent.getStringExtra(NotificationUtil.INTENT_KEY_USER_INFO);

        NotificationData notificationData = NotificationUtil.getNotificationData(context, notificationId);

        //===繰り返し設定OFF の場合は、登録したほうIDを削除 ===
        if(notificationData != null && !notificationData.isRepeat()){
            NotificationUtil.removeNotificationData(context, notificationId);
        }
        if(notificationData != null) {
            if(ActivityCallback.sInBackground){
                NotificationUtil.notify(context, notificationId, title, message, soundName, userInfo);
            }
            else{
                // In the foreground no system notification is posted; the broadcast's own extras
                // go straight to UnityBridge.onReceiveNotification.
                Bundle bundle = receiveIntent.getExtras();
                if(bundle != null){
                    UnityBridge.onReceiveNotification(bundle);
                }
            }
        }
    }
}
