/*
 * Exercises local notifications through UnityBridge and the real receivers and service. It covers
 * one-shot and weekly scheduling, cancelling, firing in the background or the foreground,
 * registering again on package replace and boot, and dropping one-shots on a time-zone change.
 * Alarms are read back from Robolectric's AlarmManager shadow and matched by the
 * jackpot_notification_id extra of their PendingIntent. Stored data is read through
 * NotificationUtil, posted notifications through the NotificationManager shadow, and Unity's
 * messages through UnityMessages. Each test starts with a resumed activity.
 */
package com.mellelia.jackpot.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.jackpot.UnityMessages;
import com.mellelia.utapri.shininglive.resources.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** Runs in JST, the zone whose weeks the code places alarms in. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * One week in milliseconds, 604,800,000, which is the interval a weekly alarm must have.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    /**
     * Parallel key and value arrays passed to every scheduling call; they come back to Unity as
     * user_info {"a":"1","b":"2"}.
     */
    private static final String[] KEYS = {"a", "b"};
    private static final String[] VALUES = {"1", "2"};

    /**
     * Captured when the test object is built, before launch() changes the default, so restoreZone
     * can put the original back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<JackpotActivity> controller;
    private Context context;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void launch() throws InterruptedException {
        // Set before the activity is built, so every Calendar.getInstance() here and in the
        // scheduling code uses this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Keeps clear of a day's turn (and so of the week's) while a test runs.
        long dayMs = (System.currentTimeMillis() + 9 * 3600_000L) % (24 * 3600_000L);
        // dayMs is the time since midnight at UTC+9: epoch millis plus 9 hours, modulo one day.
        // Within 180,000 ms of midnight the test sleeps until 00:03; for example, at 23:58:30
        // dayMs is 86,310,000 and the sleep is 86,400,000 − 86,310,000 + 180,000 = 270,000 ms.
        // After this the clock reads between 00:03 and 23:57.
        if (dayMs > 24 * 3600_000L - 180_000L) {
            Thread.sleep(24 * 3600_000L - dayMs + 180_000L);
        } else if (dayMs < 180_000L) {
            Thread.sleep(180_000L - dayMs);
        }
        // Set to true before setup so resume's change to false is real; after this the app counts
        // as foreground until a test stops the controller or sets the flag itself.
        ActivityCallback.sInBackground = true;
        controller = Robolectric.buildActivity(JackpotActivity.class).setup();
        context = controller.get().getApplicationContext();
        alarmManager = context.getSystemService(AlarmManager.class);
        notificationManager = context.getSystemService(NotificationManager.class);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    /**
     * Returns the single alarm whose saved intent carries this jackpot_notification_id, fails if
     * two match, and returns null if none does; the -1 default keeps intents without the extra
     * from matching.
     */
    private ScheduledAlarm alarm(int id) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : alarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("jackpot_notification_id", -1) == id) {
                assertNull("one alarm per id", found);
                found = alarm;
            }
        }
        return found;
    }

    /**
     * The intent the alarm would deliver; tests fire an alarm by broadcasting this intent or
     * passing it to the service.
     */
    private static Intent fired(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Today at hour:minute:00.000 in the default zone; because launch() keeps the clock between
     * 00:03 and 23:57, todayAt(23, 59) is always ahead and todayAt(0, 0) always past.
     */
    private static long todayAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Calendar.DAY_OF_WEEK, 1 for Sunday through 7 for Saturday, used as the day argument of
     * weekly alarms.
     */
    private static int today() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    private static void assertNear(long expected, long actual) {
        // Allows under 3 seconds of difference, for the time that passes between computing the
        // expectation and scheduling.
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < 3000);
    }

    /**
     * Drains the main looper after sending so onReceive has finished before the next assertion.
     */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the newest Unity message, checks that it calls NotificationReceiver.<method>, and
     * parses the JSON between the opening parenthesis and the last character;
     * "NotificationReceiver.OnReceiveNotification({...})" yields {...}.
     */
    private static JSONObject lastPayload(String method) throws Exception {
        List<String> messages = UnityMessages.all();
        String last = messages.get(messages.size() - 1);
        String prefix = "NotificationReceiver." + method + "(";
        assertTrue(last, last.startsWith(prefix));
        return new JSONObject(last.substring(prefix.length(), last.length() - 1));
    }

    @Test
    public void scheduleOneShotAndWeekly() {
        // Read before scheduling; the one-shot is expected 60 s after now, with now truncated to a
        // whole second.
        long now = System.currentTimeMillis();
        assertTrue(UnityBridge.setLocalNotification(1, "T1", "M1", 300, null, KEYS, VALUES));
        // Scheduling id 1 again replaces the first alarm: a single alarm remains, 60 s out, and
        // the stored title becomes T1b.
        assertTrue(UnityBridge.setLocalNotification(1, "T1b", "M1b", 60, null, KEYS, VALUES));
        // Both weekly alarms are for today's weekday: 00:00 has already passed, so the first goes
        // to next week, while 23:59 is still ahead and fires today.
        assertTrue(UnityBridge.setLocalNotificationRepeatable(2, "T2", "M2", today(), 0, 0, null, KEYS, VALUES));
        assertTrue(UnityBridge.setLocalNotificationRepeatable(3, "T3", "M3", today(), 23, 59, null, KEYS, VALUES));

        // Three alarms rather than four, because id 1 was replaced.
        assertEquals(3, alarms().size());
        ScheduledAlarm oneShot = alarm(1);
        assertNear(now / 1000 * 1000 + 60_000, oneShot.triggerAtTime);
        // The one-shot has no repeat interval and is a broadcast straight to
        // LocalNotificationReceiver.
        assertEquals(0, oneShot.interval);
        assertTrue(shadowOf(oneShot.operation).isBroadcastIntent());
        assertEquals(LocalNotificationReceiver.class.getName(), fired(oneShot).getComponent().getClassName());
        assertEquals("T1b", NotificationUtil.getNotificationData(context, 1).getTitle());

        ScheduledAlarm passed = alarm(2);
        // For example, scheduled on a Tuesday afternoon, it first fires next Tuesday at 00:00 and
        // then every WEEK; unlike the one-shot it starts a service.
        assertNear(todayAt(0, 0) + WEEK, passed.triggerAtTime);
        assertEquals(WEEK, passed.interval);
        assertTrue(shadowOf(passed.operation).isServiceIntent());
        assertNear(todayAt(23, 59), alarm(3).triggerAtTime);
        // Ids come back as strings, one per id scheduled, with no duplicate entry for 1.
        assertArrayEquals(new String[]{"1", "2", "3"}, NotificationUtil.getNotificationIds(context));
    }

    @Test
    public void cancelOneThenAll() {
        UnityBridge.setLocalNotification(1, "T1", "M1", 60, null, KEYS, VALUES);
        UnityBridge.setLocalNotificationRepeatable(2, "T2", "M2", today(), 23, 59, null, KEYS, VALUES);
        UnityBridge.setLocalNotification(3, "T3", "M3", 60, null, KEYS, VALUES);

        // Cancelling id 2 removes both its alarm and its stored data; cancelling 99, which was
        // never scheduled, changes nothing and throws nothing.
        UnityBridge.cancelLocalNotification(2);
        UnityBridge.cancelLocalNotification(99);
        assertNull(alarm(2));
        assertNull(NotificationUtil.getNotificationData(context, 2));
        assertArrayEquals(new String[]{"1", "3"}, NotificationUtil.getNotificationIds(context));
        assertEquals(2, alarms().size());

        // After cancelling everything the id list is null, not empty, so callers of
        // getNotificationIds must handle null.
        UnityBridge.cancelAllLocalNotifications();
        assertTrue(alarms().isEmpty());
        assertNull(NotificationUtil.getNotificationData(context, 1));
        assertNull(NotificationUtil.getNotificationIds(context));
    }

    @Test
    public void firedInBackgroundPostsOnTheChannelAndTapReachesUnity() throws Exception {
        UnityBridge.setLocalNotification(5, "Title", "Message", 60, null, KEYS, VALUES);
        // Stopping the activity puts the app in the background, so the fired alarm is posted as a
        // system notification instead of going to Unity.
        controller.pause().stop();
        // Fires the one-shot by broadcasting its saved intent.
        broadcast(fired(alarm(5)));

        // A fired one-shot has its stored data removed, and the posted notification uses the
        // scheduling id 5.
        assertNull(NotificationUtil.getNotificationData(context, 5));
        Notification notification = shadowOf(notificationManager).getNotification(5);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        // The channel is created by the code under test with the display name Notifications.
        assertEquals("jackpot_default_channel", notification.getChannelId());
        NotificationChannel channel = notificationManager.getNotificationChannel("jackpot_default_channel");
        assertEquals("Notifications", channel.getName());
        // Nothing goes to Unity while the app is in the background.
        assertTrue(UnityMessages.all().isEmpty());

        // A running activity gets the tap through onNewIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        controller.newIntent(tap);
        assertEquals(1, UnityMessages.all().size());
        // The payload carries the id and a user_info object built from KEYS and VALUES.
        JSONObject payload = lastPayload("OnReceiveNotification");
        assertEquals(5, payload.getInt("jackpot_notification_id"));
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", payload.getJSONObject("user_info").toString());

        // A cold start reports the launch, then the notification.
        Robolectric.buildActivity(JackpotActivity.class, tap).setup();
        // Three in all: the one from onNewIntent plus two from the new launch, whose last one
        // carries the title.
        List<String> messages = UnityMessages.all();
        assertEquals(3, messages.size());
        assertTrue(messages.get(1).startsWith("NotificationReceiver.OnLaunchedWithNotification({"));
        assertEquals("Title", lastPayload("OnReceiveNotification").getString("title"));
    }

    @Test
    public void firedInForegroundGoesToUnity() throws Exception {
        UnityBridge.setLocalNotificationRepeatable(6, "Weekly", "Hello", today(), 23, 59, null, KEYS, VALUES);
        // The activity is still resumed; the alarm's intent is given straight to
        // TimerNotificationService, which is created and run once on the test thread.
        Robolectric.buildIntentService(TimerNotificationService.class, fired(alarm(6))).create().handleIntent();

        // A weekly alarm keeps its stored data after firing, and in the foreground nothing is
        // posted; Unity gets OnReceiveNotification instead.
        assertNotNull(NotificationUtil.getNotificationData(context, 6));
        assertEquals(0, shadowOf(notificationManager).size());
        JSONObject payload = lastPayload("OnReceiveNotification");
        assertEquals("Weekly", payload.getString("title"));
        assertEquals("1", payload.getJSONObject("user_info").getString("a"));
    }

    @Test
    public void weeklyFiredInBackgroundIsPostedAndUnknownIdIsNot() {
        UnityBridge.setLocalNotificationRepeatable(7, "Weekly", "Hello", today(), 23, 59, null, KEYS, VALUES);
        // The intent is saved before everything is cancelled, so id 7 fires after its stored data
        // is gone.
        Intent intent = fired(alarm(7));
        UnityBridge.cancelAllLocalNotifications();
        // Forced directly, because the activity is still resumed.
        ActivityCallback.sInBackground = true;
        // An id with no stored data posts nothing, even though the intent itself carries a title.
        new LocalNotificationReceiver().onReceive(context,
                new Intent().putExtra("jackpot_notification_id", 8).putExtra("title", "none"));
        assertEquals(0, shadowOf(notificationManager).size());

        // Unlike the receiver above, the service still posts weekly id 7 with its title after
        // cancelAllLocalNotifications, so its content comes from the saved intent.
        Robolectric.buildIntentService(TimerNotificationService.class, intent).create().handleIntent();
        assertEquals("Weekly", shadowOf(notificationManager).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootRegistersAgainAndPostsWhatWasMissed() {
        // A negative delay puts id 1 two minutes in the past: it is stored but gets no alarm, so
        // only id 2 has one.
        UnityBridge.setLocalNotification(1, "Missed", "M", -120, null, KEYS, VALUES);
        UnityBridge.setLocalNotification(2, "Later", "M", 60, null, KEYS, VALUES);
        assertEquals(1, alarms().size());
        // Cancelling id 2's alarm directly in AlarmManager keeps its stored data, which shows the
        // alarms below are rebuilt from storage.
        alarmManager.cancel(alarm(2).operation);
        controller.pause().stop();

        // Robolectric's manifest receivers take no data filters, so the package broadcasts come
        // straight to the receiver.
        TimerNotificationReceiver receiver = new TimerNotificationReceiver();
        // A package-replaced broadcast for another package is ignored; no alarm comes back.
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")));
        assertTrue(alarms().isEmpty());
        // For this app's own package id 2's alarm is rebuilt, but past-due id 1 is not posted
        // here.
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + context.getPackageName())));
        assertEquals(1, alarms().size());
        assertEquals(0, shadowOf(notificationManager).size());

        alarmManager.cancel(alarm(2).operation);
        // Boot rebuilds id 2 again, sets no alarm for id 1, and posts it as a missed notification
        // under id 1.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(alarm(2));
        assertNull(alarm(1));
        assertEquals("Missed", shadowOf(notificationManager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void timeChangeDropsOneShotsAndKeepsWeeklies() {
        UnityBridge.setLocalNotification(1, "Once", "M", 60, null, KEYS, VALUES);
        UnityBridge.setLocalNotificationRepeatable(2, "Weekly", "M", today(), 23, 59, null, KEYS, VALUES);

        // A time-zone change drops one-shot id 1 along with its data and keeps only weekly id 2,
        // still set for today at 23:59.
        broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertNull(alarm(1));
        assertNear(todayAt(23, 59), alarm(2).triggerAtTime);
        assertEquals(1, alarms().size());
        assertArrayEquals(new String[]{"2"}, NotificationUtil.getNotificationIds(context));
    }

    @Test
    public void enabledFollowsTheNotificationOp() {
        // Follows the POST_NOTIFICATION app op for this uid and package: true by default, false
        // once the op is MODE_IGNORED.
        assertTrue(UnityBridge.isEnabledNotificationByUser());
        context.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_POST_NOTIFICATION,
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertFalse(UnityBridge.isEnabledNotificationByUser());
    }
}
