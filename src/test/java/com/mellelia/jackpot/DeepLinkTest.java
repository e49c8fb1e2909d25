/*
 * Checks how JackpotActivity handles ACTION_VIEW intents. A URI with the jackpotsample scheme is
 * sent to Unity as an OnLaunchWithUrlScheme message and kept as UnityBridge's last open URL,
 * whether it comes with the launch or later through onNewIntent. URIs with any other scheme are
 * ignored.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.mellelia.jackpot.platformmessage.UnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * setup() runs create, start and resume, so the launch intent has been handled by the time it
     * returns.
     */
    private static ActivityController<JackpotActivity> launch(Intent intent) {
        return Robolectric.buildActivity(JackpotActivity.class, intent).setup();
    }

    @Test
    public void launchWithDeclaredSchemeIsStoredAndSentToUnity() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("jackpotsample://invite?code=42")));

        assertEquals(Collections.singletonList("PlatformMessageReceiver.OnLaunchWithUrlScheme(jackpotsample://invite?code=42)"),
                UnityMessages.all());
        assertEquals("jackpotsample://invite?code=42", UnityBridge.getLastOpenUrlString());
    }

    @Test
    public void newIntentWithDeclaredSchemeIsSentAndOthersAreNot() {
        ActivityController<JackpotActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        // The https link must leave the stored URL null and send nothing; the single-element list
        // checked below shows that neither it nor the ACTION_MAIN launch produced a message.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/x")));
        assertNull(UnityBridge.getLastOpenUrlString());
        // A scheme-only URI with no "//" still counts, because only the scheme is matched.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jackpotsample:again")));

        assertEquals(Arrays.asList("PlatformMessageReceiver.OnLaunchWithUrlScheme(jackpotsample:again)"),
                UnityMessages.all());
        assertEquals("jackpotsample:again", UnityBridge.getLastOpenUrlString());
    }
}
