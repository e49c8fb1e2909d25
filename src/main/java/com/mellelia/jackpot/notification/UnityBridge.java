/*
 * Static entry points that Unity calls into. Notification extras become a JSON string sent to the
 * Unity object NotificationReceiver. Scheduling and cancelling pass straight to LocalNotification.
 * The user's notification setting is read from AppOpsManager by reflection. getJsonString serves
 * both send methods and reshapes the user-info extra into a nested object.
 */
package com.mellelia.jackpot.notification;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused") // 外部から呼ばれるクラス、メソッド
public class UnityBridge {

    /**
     * extras must be non-null, since getJsonString walks its key set.
     */
    public static void onLaunchedWithNotification(Bundle extras) {
        UnityPlayer.UnitySendMessage(
                "NotificationReceiver",
                "OnLaunchedWithNotification",
                getJsonString(extras));
    }

    public static void onReceiveNotification(Bundle extras) {
        UnityPlayer.UnitySendMessage(
                "NotificationReceiver",
                "OnReceiveNotification",
                getJsonString(extras));
    }

    /**
     * Below KitKat, or if any reflective step throws, this reports true; otherwise only
     * MODE_ALLOWED counts as enabled. The op code is read from a static field, so the object
     * passed to get is ignored.
     */
    public static boolean isEnabledNotificationByUser() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        boolean enable = false;

        // Needs UnityPlayer.currentActivity to be set; the uid and package identify this app to
        // the op check.
        Context context = UnityPlayer.currentActivity;
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            Object appOpsService = context.getSystemService(Context.APP_OPS_SERVICE);
            Class<?> appOpsClass = AppOpsManager.class;
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            int value = (int)opPostNotificationValue.get(Integer.class);
            int policy = (int)checkOpNoThrowMethod.invoke(appOpsService, value, uid, pkg);
            enable = (policy == AppOpsManager.MODE_ALLOWED);
        } catch (Exception e) {
            return true;
        }
        return enable;
    }

    public static boolean setLocalNotification(int id, String title, String message, int timeInterval, String soundName, String[] userInfoKeys, String[] userInfoValues) {
        return LocalNotification.setNotification(id, title, message, timeInterval, soundName, userInfoKeys, userInfoValues);
    }

    public static boolean setLocalNotificationRepeatable(int id, String title, String message, int dayOfWeek, int hour, int minutes, String soundName, String[] userInfoKeys, String[] userInfoValues) {
        return LocalNotification.setLocalNotificationRepeatable(id, title, message, dayOfWeek, hour, minutes, soundName, userInfoKeys, userInfoValues);
    }

    public static void cancelLocalNotification(int id) {
        LocalNotification.cancel(id);
    }

    public static void cancelAllLocalNotifications() {
        LocalNotification.cancelAll();
    }

    /**
     * User info arrives as key:value pairs joined by commas: "a:1,b:2" becomes {"a":"1","b":"2"},
     * "a:1:9" keeps only "1", and a part without a colon is skipped. An empty string yields an
     * empty object, while ",,," splits into zero parts and yields "".
     */
    private static String getJsonString(Bundle extras) {
        JSONObject json = new JSONObject();
        JSONObject userInfoJson = new JSONObject();
        for (String key : extras.keySet()) {
            try {
                if (NotificationUtil.INTENT_KEY_USER_INFO.equals(key)) {
                    // UserInfoはJSON Objectに変換した形でUnityに受け渡す
                    String userInfoString = extras.get(key).toString();
                    String[] infos = userInfoString.split(",");
                    if (infos.length == 0) {
                        json.put(key, "");
                    } else {
                        for (String info : infos) {
                            String[] split = info.split(":");
                            if (split.length < 2) {
                                continue;
                            }
                            userInfoJson.put(split[0], split[1]);
                        }
                        json.put(key, userInfoJson);
                    }
                } else {
                    json.put(key, extras.get(key));
                }
            } catch (JSONException ignore) {
                // 変換できなかったkeyは無視する
            }
        }
        return json.toString();
    }

    /**
     * Member names looked up on AppOpsManager; if either is absent the lookup throws and the check
     * reports true.
     */
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
}
