/*
 * Re-registers every stored notification alarm when its broadcast arrives, passing the incoming
 * action on to TimerNotificationService.startAlarm. Package-replaced broadcasts about other
 * packages are ignored.
 */
package com.mellelia.jackpot.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimerNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //=== アプリ更新後に処理を実行 ===
        //=== PACKAGE_REPLACED後は、デバイス全体から回収されるので、対象アプリのレシーバーなのかチェックする
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) && !intent.getDataString().equals("package:" + context.getPackageName())){
            return;
        }

        //=== 通知データをセットしている場合、登録されている通知をすべて登録 ===
        String[] notificationIds = NotificationUtil.getNotificationIds(context);
        if(notificationIds != null){
            for(String id : notificationIds){
                TimerNotificationService.startAlarm(context, Integer.valueOf(id), intent.getAction());
            }
        }
    }
}
