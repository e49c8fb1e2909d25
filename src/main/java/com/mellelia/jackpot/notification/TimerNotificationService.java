/*
 * Schedules weekly or one-shot alarms from stored notification data. When an alarm fires, it
 * either posts a system notification or hands the alarm's extras to Unity. startAlarm looks up the
 * data by id, copies its fields into intent extras, builds the trigger time and registers it with
 * AlarmManager. onHandleIntent reads those same extras back on the service's worker thread. Both
 * sides share the stored data through NotificationUtil: a one-shot entry is removed once it fires
 * or when the clock changes, so later startAlarm calls for that id do nothing.
 */
package com.mellelia.jackpot.notification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;
import java.util.TimeZone;

public class TimerNotificationService extends IntentService {

    /**
     * IntentService needs a name for its worker thread; TAG is a static constant, so it is ready
     * before any instance is built.
     */
    public TimerNotificationService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // These are the extras startAlarm wrote; a missing id falls back to 0.
        final int id = intent.getIntExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, 0);
        final String title = intent.getStringExtra(NotificationUtil.INTENT_KEY_TITLE);
        final String message = intent.getStringExtra(NotificationUtil.INTENT_KEY_MESSAGE);
        final String soundName = intent.getStringExtra(NotificationUtil.INTENT_KEY_SOUND_NAME);
        final String userInfo = intent.getStringExtra(NotificationUtil.INTENT_KEY_USER_INFO);

        final Context context = getApplicationContext();
        NotificationData notificationData = NotificationUtil.getNotificationData(context, id);
        if (notificationData != null) {
            // One-shot data is dropped once it fires, so a later startAlarm for this id returns
            // early; repeating data stays for rescheduling.
            if (!notificationData.isRepeat()) {
                NotificationUtil.removeNotificationData(context, id);
            }
        }

        if (ActivityCallback.sInBackground) {
            // バックグランド時は通知を登録
            NotificationUtil.notify(context, id, title, message, soundName, userInfo);
        } else {
            // フォアグランド時はUnityに伝えるだけ
            Bundle extras = intent.getExtras();
            // getExtras returns null when the intent has no extras; otherwise the whole bundle,
            // including the INTENT_KEY flag set by startAlarm, goes to Unity as JSON.
            if (extras != null) {
                UnityBridge.onReceiveNotification(extras);
            }
        }
    }

    public synchronized static void startAlarm(final Context context, int id) {
        startAlarm(context, id, "");
    }

    /**
     * optAction is the broadcast action that caused the reschedule (time change, zone change or
     * boot), or empty for a plain schedule; the class lock keeps concurrent calls from
     * interleaving cancel, remove and set.
     */
    public synchronized static void startAlarm(final Context context, int id, String optAction) {
        NotificationData notificationData = NotificationUtil.getNotificationData(context, id);
        if (notificationData == null) {
            // 設定されていないIDは処理しない
            return;
        }

        final boolean repeatable = notificationData.isRepeat();
        // The cancel below acts on this PendingIntent, so it must be built from the same id and
        // repeat flag as when the alarm was first registered.
        final Intent notificationIntent = NotificationUtil.getNotificationIntent(context, repeatable);
        notificationIntent.putExtra(NotificationUtil.INTENT_KEY, true);
        notificationIntent.putExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, id);
        notificationIntent.putExtra(NotificationUtil.INTENT_KEY_TITLE, notificationData.getTitle());
        notificationIntent.putExtra(NotificationUtil.INTENT_KEY_MESSAGE, notificationData.getMessage());
        notificationIntent.putExtra(NotificationUtil.INTENT_KEY_SOUND_NAME, notificationData.getSoundName());
        notificationIntent.putExtra(NotificationUtil.INTENT_KEY_USER_INFO, notificationData.getUserInfo());
        final PendingIntent pendingIntent = NotificationUtil.getPendingIntent(context, notificationIntent, id, repeatable);

        // Starts from now and overwrites day of week, hour, minute and second, so the result lands
        // within the current week and may already be past; milliseconds keep their current value.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("JST"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DAY_OF_WEEK, notificationData.getDayOfWeek());
        calendar.set(Calendar.HOUR_OF_DAY, notificationData.getHour());
        calendar.set(Calendar.MINUTE, notificationData.getMinutes());
        calendar.set(Calendar.SECOND, notificationData.getSecond());
        calendar.setTimeZone(TimeZone.getDefault());
        // After a clock or zone change the old alarm is cancelled; a one-shot entry is discarded
        // and not set again, while a repeating one falls through and is rescheduled.
        if (Intent.ACTION_TIME_CHANGED.equals(optAction)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(optAction)) {
            final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // すでに動いているAlarmを止める
            alarmManager.cancel(pendingIntent);

            if (!repeatable) {
                // 登録日時を設定し直すので、ここで設定データは破棄する
                if (!NotificationUtil.removeNotificationData(context, id)) {
                    Log.e("remove notification data fail.");
                }
                return;
            }
        }
        // Example: it is Wednesday and the entry is Monday 09:00, so the computed time is this
        // week's Monday, already past; a repeating entry moves to next Monday and a one-shot one
        // is not set.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(optAction)) {
                // 端末再起動でalarmがキャンセルされてしまった場合の対処
                NotificationUtil.notify(context, id,
                        notificationData.getTitle(), notificationData.getMessage(),
                        notificationData.getSoundName(), notificationData.getUserInfo());
            }

            if (!repeatable) {
                // 登録日時が過ぎてる一回だけの通知は設定しない
                return;
            }
            // 通知時間が過ぎていたら1週間後に設定する
            calendar.add(Calendar.DATE, 7);
        }
        final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The interval is 7 × 86,400,000 = 604,800,000 ms; RTC_WAKEUP fires on wall-clock time and
        // wakes the device.
        if (repeatable) {
            // 1週間インターバルの繰り返し通知を設定
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        } else {
            // 一回だけの通知を設定
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }

    private static final String TAG = TimerNotificationService.class.getSimpleName();
}
