/*
 * Drives JackpotActivity under Robolectric to check its lifecycle dispatch, the single
 * PermissionRequest it owns, and the permission flow. The flow goes from startRequestPermission
 * through the system request to onRequestPermissionsResult or the settings screen's result, and
 * each answer ends in one PermissionListener call recorded as text in calls. The tests set
 * rationale answers and grants on Robolectric's shadows before the step that reads them, then
 * compare the whole call list at the end.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.ViewGroup;

import com.mellelia.jackpot.notification.ActivityCallback;
import com.mellelia.jackpot.notification.FirebaseMessagingUnsafeActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JackpotActivityTest {
    /**
     * Any runtime permission would do; the tests never use what it grants.
     */
    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Records each listener call in order as text, such as "explain 3 <permission>", so a test can
     * compare the whole sequence in one assertEquals.
     */
    private final List<String> calls = new ArrayList<>();
    private final PermissionListener listener = new PermissionListener() {
        @Override
        public void requestPermissionGranted() {
            calls.add("granted");
        }

        @Override
        public void requestPermissionDenied() {
            calls.add("denied");
        }

        @Override
        public void requestPermissionNeedExplain(int type, String permission) {
            calls.add("explain " + type + " " + permission);
        }
    };
    private JackpotActivity activity;

    @Before
    public void launch() {
        // Set to true before the activity is built, so a later false can only have come from the
        // lifecycle dispatch.
        ActivityCallback.sInBackground = true;
        // setup() runs through resume, and afterwards PermissionRequest.getInstance() returns the
        // request kept by this activity.
        activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
    }

    /**
     * Sets the answer shouldShowRequestPermissionRationale will give for PERMISSION; a denial
     * reads it, so it must be set before that result is delivered.
     */
    private void rationale(boolean show) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, show);
    }

    @Test
    public void lifecycleReachesManifestClassesAndUnityPlayerIsContent() {
        // Only create() has run here, yet the content view is already a JackpotUnityPlayer and
        // UnityPlayer.currentActivity is this activity, so onCreate sets up both.
        ActivityController<JackpotActivity> controller = Robolectric.buildActivity(JackpotActivity.class).create();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof JackpotUnityPlayer);
        assertSame(controller.get(), UnityPlayer.currentActivity);

        // Resume must clear ActivityCallback.sInBackground and stop must set it again, which shows
        // the dispatch reaches the class named in the manifest.
        controller.start().resume();
        assertEquals(false, ActivityCallback.sInBackground);
        controller.pause().stop();
        assertEquals(true, ActivityCallback.sInBackground);
    }

    @Test
    public void unsafeActivityDispatchesToManifestClasses() {
        // Setting up FirebaseMessagingUnsafeActivity must also clear the flag, so that activity
        // dispatches its lifecycle calls to the same manifest classes.
        Robolectric.buildActivity(FirebaseMessagingUnsafeActivity.class).setup();
        assertEquals(false, ActivityCallback.sInBackground);
    }

    @Test
    public void permissionRequestStaysWithItsActivity() {
        // There is one request per activity: repeated getInstance calls agree, and the activity
        // holds the same object under PERMISSION_PREFIX.
        PermissionRequest first = PermissionRequest.getInstance();
        assertSame(first, PermissionRequest.getInstance());
        assertSame(first, activity.get(PermissionRequest.PERMISSION_PREFIX));

        // Creating a second activity makes getInstance return a different request, the one
        // belonging to the newer activity.
        Robolectric.buildActivity(JackpotActivity.class).setup();
        assertNotSame(first, PermissionRequest.getInstance());
    }

    @Test
    public void grantedPermissionIsReportedAtOnce() {
        // With the permission already granted, "granted" is reported right away; no system request
        // or result is needed.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        PermissionRequest.getInstance().startRequestPermission(PERMISSION, listener);
        assertEquals(Arrays.asList("granted"), calls);
    }

    @Test
    public void firstRequestThenEachAnswer() {
        PermissionRequest request = PermissionRequest.getInstance();
        // A first request goes out with REQUEST_PERMISSION_FIRST for exactly this permission, and
        // nothing is reported until a result arrives.
        request.startRequestPermission(PERMISSION, listener);
        ShadowActivity.PermissionsRequest asked = shadowOf((Activity) activity).getLastRequestedPermission();
        assertEquals(JackpotActivity.REQUEST_PERMISSION_FIRST, asked.requestCode);
        assertEquals(Arrays.asList(PERMISSION), Arrays.asList(asked.requestedPermissions));
        assertTrue(calls.isEmpty());

        // The same request code is answered four times to cover each branch: granted gives
        // "granted", a denial with rationale true gives explain type 1, a denial with rationale
        // false gives type 3, and empty arrays give "denied". The listener stays attached after an
        // answer, since every later result still reaches it.
        String[] perms = {PERMISSION};
        activity.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST, perms,
                new int[]{PackageManager.PERMISSION_GRANTED});
        rationale(true);
        activity.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST, perms, new int[]{DENIED});
        rationale(false);
        activity.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST, perms, new int[]{DENIED});
        // An interrupted request delivers empty arrays.
        activity.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST, new String[0], new int[0]);
        assertEquals(Arrays.asList("granted", "explain 1 " + PERMISSION, "explain 3 " + PERMISSION, "denied"), calls);
    }

    @Test
    public void rationaleAtStartThenFinalRequestDenied() {
        // The rationale is already true when the request starts, and the first call reported is
        // explain type 2.
        rationale(true);
        PermissionRequest request = PermissionRequest.getInstance();
        request.startRequestPermission(PERMISSION, listener);
        // The script then asks again itself with REQUEST_PERMISSION_FINAL; denying that request
        // gives plain "denied" instead of another explanation.
        request.requestPermission(PERMISSION, JackpotActivity.REQUEST_PERMISSION_FINAL);
        assertEquals(JackpotActivity.REQUEST_PERMISSION_FINAL,
                shadowOf((Activity) activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FINAL,
                new String[]{PERMISSION}, new int[]{DENIED});
        assertEquals(Arrays.asList("explain 2 " + PERMISSION, "denied"), calls);
    }

    @Test
    public void settingsScreenRechecksTheDeniedPermission() {
        PermissionRequest request = PermissionRequest.getInstance();
        request.startRequestPermission(PERMISSION, listener);
        // A denial without rationale reports type 3, the cue to call openSettings.
        activity.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST,
                new String[]{PERMISSION}, new int[]{DENIED});
        // openSettings starts the app-details settings screen for this package with
        // REQUEST_SETTINGS, so the result comes back to this activity.
        request.openSettings();
        ShadowActivity.IntentForResult settings = shadowOf((Activity) activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        assertEquals(JackpotActivity.REQUEST_SETTINGS, settings.requestCode);

        // Each return from settings checks the permission again and ignores the result code: both
        // returns are RESULT_CANCELED, yet the first gives "denied" and the second, after the
        // grant, gives "granted".
        shadowOf((Activity) activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        shadowOf((Activity) activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("explain 3 " + PERMISSION, "denied", "granted"), calls);

        // After dispose() the request stops reporting: a granted result still leaves calls at
        // three entries.
        request.dispose();
        activity.onRequestPermissionsResult(JackpotActivity.REQUEST_PERMISSION_FIRST,
                new String[]{PERMISSION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, calls.size());
    }
}
