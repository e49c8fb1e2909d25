/*
 * Drives SocialInvitation inside a Robolectric JackpotActivity and checks what comes out: the
 * choice dialog, the Unity messages its answers send, and the intents each share call starts.
 * launch gives every test a fresh activity. started reads the started intents in order. install
 * makes the package manager report an app that takes a plain-text send.
 */
package com.mellelia.jackpot.social.invitation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.jackpot.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SocialInvitationTest {
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
    }

    private Intent started() {
        // Pops the oldest started intent, so each call consumes one and the intents must be read
        // in the order they were started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install(String packageName, String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = activityName;
        // Both apps are added for the same send intent, and the later test expects LINE and
        // Facebook each to find its own package in that list.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void shareListSendsEachChoiceAndCancel() {
        SocialInvitation.showShareList("Share", "Twitter", "Facebook", "LINE", "Mail", "Other");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Twitter is passed first yet Facebook is shown first, so the dialog keeps its own order
        // of items, not the argument order.
        assertArrayEquals(new String[]{"Facebook", "Twitter", "LINE", "Mail", "Other"},
                shadowOf(dialog).getItems());
        for (int item = 0; item < 5; item++) {
            shadowOf(dialog).clickOnItem(item);
        }
        SocialInvitation.showShareList("Share", "Twitter", "Facebook", "LINE", "Mail", "Other");
        // The first dialog went to the clicks, so a second one is cancelled; idling the main
        // looper runs any callbacks it posted.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // The regex drops the receiver prefix, an optional ShareVia and the empty brackets, so
        // PlatformMessageReceiver.SocialInvitationShareViaFacebook() becomes Facebook. The
        // expected Line and Email differ from the labels LINE and Mail, so the messages do not
        // echo the labels.
        assertEquals(Arrays.asList("Facebook", "Twitter", "Line", "Email", "Other", "Cancel"),
                Arrays.asList(UnityMessages.all().stream()
                        .map(m -> m.replaceAll("PlatformMessageReceiver.SocialInvitation(ShareVia)?|\\(\\)", ""))
                        .toArray()));
    }

    @Test
    public void twitterEmailAndOther() {
        SocialInvitation.shareViaTwitter("hi & bye");
        // Space and ampersand are percent-encoded: "hi & bye" gives hi%20%26%20bye, which keeps
        // the ampersand inside the text parameter.
        assertEquals("https://twitter.com/intent/tweet?text=hi%20%26%20bye", started().getDataString());

        SocialInvitation.shareViaEmail("Body", "Subject", "/sdcard/shot.png");
        Intent mail = started();
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "message/rfc822", "Subject", "Body", Uri.parse("file:///sdcard/shot.png")),
                Arrays.asList(mail.getAction(), mail.getType(), mail.getStringExtra(Intent.EXTRA_SUBJECT),
                        mail.getStringExtra(Intent.EXTRA_TEXT), (Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)));
        SocialInvitation.shareViaEmail("Body", "Subject", "");
        // An empty path leaves out the attachment extra entirely.
        assertFalse(started().hasExtra(Intent.EXTRA_STREAM));

        SocialInvitation.shareViaOther("https://invite");
        Intent other = started();
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", "https://invite"),
                Arrays.asList(other.getAction(), other.getType(), other.getStringExtra(Intent.EXTRA_TEXT)));
        assertNull(other.getComponent());
    }

    @Test
    public void lineAndFacebookGoToTheAppOrItsStorePage() {
        SocialInvitation.shareViaLine("msg");
        // Nothing is installed yet, so each call opens the store page for the app's package.
        assertEquals("market://details?id=jp.naver.line.android", started().getDataString());
        SocialInvitation.shareViaFacebook("https://invite");
        assertEquals("market://details?id=com.facebook.katana", started().getDataString());

        install("jp.naver.line.android", "jp.naver.line.android.Share");
        install("com.facebook.katana", "com.facebook.katana.Share");
        SocialInvitation.shareViaLine("msg");
        Intent line = started();
        assertEquals(new ComponentName("jp.naver.line.android", "jp.naver.line.android.Share"), line.getComponent());
        // LINE gets NEW_TASK and CLEAR_TOP, while Facebook below is expected to carry no flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, line.getFlags());
        assertEquals("msg", line.getStringExtra(Intent.EXTRA_TEXT));
        SocialInvitation.shareViaFacebook("https://invite");
        Intent facebook = started();
        assertEquals(new ComponentName("com.facebook.katana", "com.facebook.katana.Share"), facebook.getComponent());
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", "https://invite", 0),
                Arrays.asList(facebook.getAction(), facebook.getType(), facebook.getStringExtra(Intent.EXTRA_TEXT), facebook.getFlags()));
    }
}
