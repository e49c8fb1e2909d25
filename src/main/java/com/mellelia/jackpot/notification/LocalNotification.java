/*
 * Schedules and cancels local notifications for the Unity side. Each set call first cancels
 * anything stored under the same id. It then persists the notification as JSON through
 * NotificationUtil and asks TimerNotificationService to start the alarm, but only if that save
 * succeeded. Cancelling rebuilds the Intent and PendingIntent from the stored repeat flag, with
 * the id as request code, and hands them to AlarmManager.cancel. It then removes the stored data
 * and id.
 */
package com.mellelia.jackpot.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotification{

    public static boolean setNotification(int notificationId, String title, String message, int second, String soundName, String[] keys,  String[] values){
        //=== 既に同じIDの通知があれば、キャンセル ===
        cancel(notificationId);

        //=== 通知時刻の設定 ===
        Calendar calendar = Calendar.getInstance();
        // The target is now plus second seconds: 90 at 10:00:00 gives 10:01:30. Only its day of
        // week, hour, minute and second are stored, not the date.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, second);

        Context context = UnityPlayer.currentActivity.getApplicationContext();

        //=== 通知データの保存 ===
        if( !NotificationUtil.saveNotificationData(context, notificationId, title, message,
                calendar.get(Calendar.DAY_OF_WEEK), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                soundName, false, keys, values)){
            return false;
        }

        //=== アラーム登録 ===
        TimerNotificationService.startAlarm(context, notificationId);

        return true;
    }

    /**
     * Stores the given weekday and time as they are, with second fixed at 0 and the repeat flag
     * on, so the receiver keeps the record after each alarm.
     */
    public static boolean setLocalNotificationRepeatable(int notificationId, String title, String message, int dayOfWeek, int hour, int minutes, String soundName, String[] keys,  String[] values){
        //=== 既に同じIDの通知があれば、キャンセル ===
        cancel(notificationId);

        Context context = UnityPlayer.currentActivity.getApplicationContext();

        //=== 通知データの保存 ===
        if( !NotificationUtil.saveNotificationData(context, notificationId, title, message, dayOfWeek, hour, minutes, 0, soundName, true, keys, values)){
            return false;
        }

        //=== アラーム登録 ===
        TimerNotificationService.startAlarm(context, notificationId);

        return true;
    }

    public static void cancel(int notificationId){
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        //=== 登録された通知データを取得 ===
        NotificationData notificationData = NotificationUtil.getNotificationData(context, notificationId);
        // Without a stored record the repeat flag is unknown, so the matching PendingIntent cannot
        // be rebuilt and nothing is cancelled.
        if(notificationData == null){
            return;
        }

        //=== Intent/PendingIntentを取得し、pendingIntentをAlarmManagerに登録したアラームをキャンセル ===
        Intent intent = NotificationUtil.getNotificationIntent(context, notificationData.isRepeat());
        // The repeat flag picks the service or broadcast target and the id is the request code, so
        // the rebuilt PendingIntent matches an alarm set with the same target and code.
        PendingIntent pendingIntent = NotificationUtil.getPendingIntent(context, intent, notificationId, notificationData.isRepeat());
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        //=== 登録されていた通知データを削除 ===
        if( !NotificationUtil.removeNotificationData(context, notificationId)){
            Log.e("remove notification data fail.");
        }
    }

    public static void cancelAll(){
        Context context = UnityPlayer.currentActivity.getApplicationContext();

        //=== 通知IDを全て取得 ===
        String[] ids = NotificationUtil.getNotificationIds(context);
        // null means the stored id list is missing or empty.
        if(ids == null){
            return;
        }

        //=== 全ての通知をキャンセル ===
        for(String id :ids){
            // cancel removes each id from the stored list as it goes, so the array read above is
            // iterated instead. The final removal clears ids left behind when their data was
            // missing and cancel returned early.
            cancel(Integer.valueOf(id));
        }

        //=== すべての通知IDを削除 ===
        NotificationUtil.removeAllNotificationIds(context);
    }
}
