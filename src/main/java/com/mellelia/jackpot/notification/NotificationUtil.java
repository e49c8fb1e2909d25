/*
 * Shared helpers for local notifications. Each notification is kept as a JSON string in default
 * SharedPreferences under a prefix plus its id, and all ids are kept as a comma-separated list
 * under one more key. The helpers also build the alarm Intent and PendingIntent and post the
 * visible notification. Save and remove write the data entry first and the id list second, and
 * report success only if both commits succeed. The data methods are synchronized on the class,
 * while the id-list helpers are serialized only when reached through them. notify attaches the
 * extras that ActivityCallback looks for.
 */
package com.mellelia.jackpot.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationUtil {
    /**
     * Boolean extra that marks a launch intent as opened from a notification;
     * ActivityCallback.onIntent acts only when it is true.
     */
    public final static String INTENT_KEY = "jackpot_notification";
    public final static String INTENT_KEY_NOTIFICATION_ID = "jackpot_notification_id";
    public final static String INTENT_KEY_TITLE = "title";
    public final static String INTENT_KEY_MESSAGE = "message";
    public final static String INTENT_KEY_SOUND_NAME = "sound_name";
    public final static String INTENT_KEY_USER_INFO = "user_info";

    /**
     * A record's key is this prefix plus the decimal id: id 42 gives
     * JACKPOT_LOCAL_NOTIFICATION_42. The list key shares the prefix but ends in IDS, so no integer
     * id collides with it.
     */
    private final static String PREF_KEY_NOTIFICATION_PREFIX = "JACKPOT_LOCAL_NOTIFICATION_";
    private final static String PREF_KEY_NOTIFICATION_IDS = "JACKPOT_LOCAL_NOTIFICATION_IDS";

    private final static String JSON_KEY_TITLE = "title";
    private final static String JSON_KEY_MESSAGE = "message";
    private final static String JSON_KEY_DAYOFWEEK = "day_of_week";
    private final static String JSON_KEY_HOUR = "hour";
    private final static String JSON_KEY_MINUTES = "minutes";
    private final static String JSON_KEY_SECOND = "second";
    private final static String JSON_KEY_SOUND_NAME = "sound_name";
    private final static String JSON_KEY_IS_REPEAT = "is_repeat";
    private final static String JSON_KEY_USER_INFO = "user_info";

    /**
     * Repeating notifications target TimerNotificationService and one-shot ones
     * LocalNotificationReceiver. Action and component take part in Intent matching, so cancel must
     * build the intent this same way for AlarmManager to find the alarm.
     */
    public static synchronized Intent getNotificationIntent(Context context, boolean repeat){
        Intent intent = null;

        //=== 繰り返し設定 ON/OFF により、実行するクラスを変える ===
        if(repeat){ // ON
            intent = new Intent(context, TimerNotificationService.class);
        }else{ //OFF
            intent = new Intent(context, LocalNotificationReceiver.class);
        }

        //=== AndroidManifest.xmlの<intent-filter>で使うアクションを設定 ===
        intent.setAction("com.mellelia.jackpot.intent.action.LOCALPUSH");

        return intent;
    }

    /**
     * Service versus broadcast follows the target chosen in getNotificationIntent. The request
     * code is the id, which keeps PendingIntents for different ids distinct even though their
     * Intents are equal. FLAG_CANCEL_CURRENT cancels an existing one with the same code and intent
     * before creating a new one.
     */
    public static synchronized PendingIntent getPendingIntent(Context context, Intent intent, int notificationId, boolean repeat){
        PendingIntent pendingIntent = null;

        if(repeat){ // ON
            pendingIntent = PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }else{ //OFF
            //=== Intent発行用のpendingIntentの生成 ===
            pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return pendingIntent;
    }

    /**
     * keys and values must be non-null, and values at least as long as keys, or convertJsonString
     * throws. The id is added to the list only after the data commit succeeds, because &&
     * short-circuits; a failed JSONException path returns false before anything is written.
     */
    public static synchronized boolean saveNotificationData(Context context, int notificationId, String title, String message, int dayOfWeek, int hour, int minutes, int second, String soundName, boolean isRepeat, String[] keys,  String[] values){
        final JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_TITLE, title);
            json.put(JSON_KEY_MESSAGE, message);
            json.put(JSON_KEY_DAYOFWEEK, dayOfWeek);
            json.put(JSON_KEY_HOUR, hour);
            json.put(JSON_KEY_MINUTES, minutes);
            json.put(JSON_KEY_SECOND, second);
            // A null soundName leaves this key out of the object; getNotificationData reads that
            // back through isNull.
            json.put(JSON_KEY_SOUND_NAME, soundName);
            json.put(JSON_KEY_IS_REPEAT, isRepeat);
            json.put(JSON_KEY_USER_INFO, convertJsonString(keys, values));
        } catch (JSONException e) {
            Log.e( e.getMessage());
            return false;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getNotificationDataKey(notificationId), json.toString());

        return editor.commit() && saveNotificationIds(context, notificationId);
    }

    /**
     * Returns null when the key is absent, when the stored string is empty, or when any required
     * field fails to parse. Callers treat null as no such notification.
     */
    public static synchronized NotificationData getNotificationData(Context context, int notificationId){
        String key = getNotificationDataKey(notificationId);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if(!preferences.contains(key)){
            Log.e("shardPreferences is not contains:"+key);
            return null;
        }

        String json = preferences.getString(key, "");
        if("".equals(json)){
            Log.e("shardPreferences has not data:"+key);
            return null;
        }

        NotificationData notificationData = new NotificationData();
        try {
            JSONObject jsonObject = new JSONObject(json);
            notificationData.setTitle(jsonObject.getString(JSON_KEY_TITLE));
            notificationData.setMessage(jsonObject.getString(JSON_KEY_MESSAGE));
            notificationData.setIsRepeat(jsonObject.getBoolean(JSON_KEY_IS_REPEAT));
            notificationData.setDayOfWeek(jsonObject.getInt(JSON_KEY_DAYOFWEEK));
            notificationData.setHour(jsonObject.getInt(JSON_KEY_HOUR));
            notificationData.setMinutes(jsonObject.getInt(JSON_KEY_MINUTES));
            notificationData.setSecond(jsonObject.getInt(JSON_KEY_SECOND));
            // Only sound_name is optional. Every other field uses a getter that throws
            // JSONException when the key is missing, which makes the whole read return null.
            if(!jsonObject.isNull(JSON_KEY_SOUND_NAME)) {
                notificationData.setSoundName(jsonObject.getString(JSON_KEY_SOUND_NAME));
            }
            notificationData.setUserInfo(jsonObject.getString(JSON_KEY_USER_INFO));
        } catch (JSONException e) {
            Log.e(e.getMessage());
            return null;
        }

        return notificationData;
    }

    /**
     * The id list is changed only if removing the data entry committed.
     */
    public static synchronized boolean removeNotificationData(Context context, int notificationId){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(getNotificationDataKey(notificationId));
        return editor.commit() && removeNotificationId(context, notificationId);
    }

    /**
     * The tap intent is the app's launch intent plus the notification extras, wrapped in an
     * activity PendingIntent whose request code is the id. FLAG_UPDATE_CURRENT replaces the extras
     * of an existing PendingIntent with the same code, so a newer notification under the same id
     * carries its own data when tapped.
     */
    public static void notify(Context context, Integer notificationId, String title, String message, String soundName, String userInfo){
        PackageManager pm = context.getPackageManager();

        //====== FYI : ユーザーが通知をタップした際に起動されるActivityのIntentを生成 =====
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        // setFlags replaces the launch intent's flags with SINGLE_TOP alone; a running top
        // activity then gets the tap through onNewIntent, the warm path in ActivityCallback.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(INTENT_KEY, true);
        intent.putExtra(INTENT_KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(INTENT_KEY_TITLE, title);
        intent.putExtra(INTENT_KEY_MESSAGE, message);
        intent.putExtra(INTENT_KEY_SOUND_NAME, soundName);
        intent.putExtra(INTENT_KEY_USER_INFO, userInfo);

        //====== FYI : Activityを起動するPendingIntentを生成 =====
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon;
        int defaults;
        ApplicationInfo ai = null;
        
        try {
            // The manifest meta-data supplies the icon and color; if the package's own info cannot
            // be found, nothing is posted.
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e( e.getMessage());
            return;
        }
        //====== FYI : 通知モジュールの設定をする ======
        int color = 0;

        //======  アプリケーション設定より、PUSH通知のアイコンを取得。定義がなければ、アプリケーションのアイコンを設定 ===
        icon = ai.icon;
        // Bundle.getInt returns the app icon passed as fallback when the Firebase default icon key
        // is absent.
        icon = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon", icon);

        //====== アプリケーション設定より、PUSH通知のアイコンの背景色を取得。定義がなければ透明 ===
        int iconColorResource = 0;
        try {
            // The meta-data holds a resource id, with 0 meaning unset. Unset, or a resource that
            // cannot be found, leaves color at 0, which is fully transparent.
            iconColorResource = ai.metaData.getInt("com.google.firebase.messaging.default_notification_color");
            if(iconColorResource != 0){
                color = context.getResources().getInteger(iconColorResource);
            }
        } catch (Resources.NotFoundException e) {
            Log.e(e.getMessage());
        }

        //====== 初期設定でのサウンド設定 ===
        defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        Uri soundUri = getSoundUri(soundName);
        // defaults starts without DEFAULT_SOUND, so the XOR adds it: with no usable custom file
        // the system default sound is used. getSoundUri returns the Uri.EMPTY constant itself, so
        // this identity check is enough.
        if(soundUri == Uri.EMPTY){
            defaults ^= Notification.DEFAULT_SOUND;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = context.getString(R.string.jackpot_default_notification_channel_id);
            builder = new Notification.Builder(context, channelId);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            // The channel is created on first use and reused afterwards. Its sound is taken when it
            // is first registered, below; later changes to a registered channel are ignored.
            if (channel == null) {
                channel = createNotificationChannel(
                        channelId
                        , context.getString(R.string.fcm_fallback_notification_channel_label)
                );
            }
            if(!soundUri.equals(Uri.EMPTY)) {
                channel.setSound(soundUri, getAudioAttributes());
            }
            notificationManager.createNotificationChannel(channel);
        }else {
            builder = new Notification.Builder(context);
        }

        //====== FYI : タップ時に、アプリ起動をするAndroidのOS上で未処理の「通知」に登録されるようにする ===
        //====== Intentが一致（つまり、バンドル内に入っているExtrasがすべて一致）した場合は、一つ上書きされる ===
        //====== なので、内容は同じで複数回同じ実行IDでキックされるのを防ぐ ===
        builder.setContentIntent(pendingIntent);

        //====== FYI : アプリ起動後の通知タップにより、通知を削除 ===
        builder.setAutoCancel(true);

        //====== 通知の内容を設定 ===
        builder.setTicker(title);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        // Below O these per-notification settings apply. From O on, the channel set up above
        // controls sound, lights and vibration, so they are skipped there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(defaults);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(color);
                builder.setSound(soundUri,getAudioAttributes());
            } else {
                builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
            }
        }

        Notification notification;
        // build() exists only from Jelly Bean; older versions use getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        }else{
            notification = builder.getNotification();
        }

        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, notification);   // 通知発行
    }

    /**
     * Appends the id unless it is already listed, keeping order and one entry per id. For example,
     * "3,7" plus 9 becomes "3,7,9", while plus 7 stays "3,7".
     */
    public static boolean saveNotificationIds(Context context, int notificationId){
        String[] ids = getNotificationIds(context);
        if(ids == null){
            ids = new String[1];
            ids[0] = String.valueOf(notificationId);
        }else if(!Arrays.asList(ids).contains(String.valueOf(notificationId))){
            //=== 未登録のIDであれば追加 ===
            ids = Arrays.copyOf(ids, ids.length + 1);
            ids[ids.length - 1] = String.valueOf(notificationId);
        }

        StringBuilder idsBuilder = new StringBuilder();
        for(String id : ids){
            idsBuilder.append(id).append(",");
        }

        // Drops the trailing comma. ids holds at least one entry on every branch above, so the
        // builder is never empty here.
        String idStr = idsBuilder.substring(0, idsBuilder.length()-1);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_NOTIFICATION_IDS, idStr);


        return editor.commit();
    }

    /**
     * Rewrites the list without the id: "3,7,9" minus 7 gives "3,9". Removing the last id writes
     * an empty string, which getNotificationIds reads as null.
     */
    public static boolean removeNotificationId(Context context, int notificationId){
        String[] ids = getNotificationIds(context);

        //=== 何も通知がなければ、削除不要 ===
        if(ids == null || ids.length == 0){
            return true;
        }

        //=== 削除対象を省いてIDを作成 ===
        StringBuilder idsBuilder = new StringBuilder();
        for(String id : ids){
            if(!String.valueOf(notificationId).equals(id)){
                idsBuilder.append(id).append(",");
            }
        }

        String idStr = "";
        if(idsBuilder.length() > 0){ idStr = idsBuilder.substring(0, idsBuilder.length()-1); }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_NOTIFICATION_IDS, idStr);

        return editor.commit();
    }

    /**
     * Removes the list key outright; the commit result is not checked.
     */
    public static void removeAllNotificationIds(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove(PREF_KEY_NOTIFICATION_IDS).commit();
    }

    /**
     * An empty or missing list gives null rather than an empty array, so every caller checks for
     * null.
     */
    public static String[] getNotificationIds(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String idStr = preferences.getString(PREF_KEY_NOTIFICATION_IDS, "");
        return idStr.length() == 0 ? null : idStr.split(",");
    }

    /**
     * A null or empty path means no custom sound, and a path to a file that does not exist is
     * treated the same. Both return the shared Uri.EMPTY constant that notify compares against.
     */
    private static Uri getSoundUri(String path) {
        Uri uri = Uri.EMPTY;
        if (path != null && !path.equals("")) {
            File audio = new File(path);
            if (!audio.exists()) {
                return Uri.EMPTY;
            }
            uri = Uri.fromFile(audio);
        }
        return uri;
    }

    private static String getNotificationDataKey(int notificationId){
        return PREF_KEY_NOTIFICATION_PREFIX + String.valueOf(notificationId);
    }

    /**
     * Joins the pairs as key:value separated by commas: keys {a,b} and values {1,2} give
     * "a:1,b:2". Separators inside keys or values are written as they are, and empty arrays give
     * an empty string.
     */
    private static String convertJsonString(String[] keys, String[] values) {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < keys.length; i++){
            builder.append(keys[i]).append(":").append(values[i]);
            if(i < keys.length-1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Notification usage on the legacy notification stream, used both for channel sounds and for
     * per-notification sounds from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected static NotificationChannel createNotificationChannel(
            String channelId
            , String channelName
    ) {
        // Default importance with lights and vibration on; these settings are fixed once the
        // caller registers the channel.
        final int importance = NotificationManager.IMPORTANCE_DEFAULT;
        final NotificationChannel notificationChannel =
                new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        return notificationChannel;
    }
}
