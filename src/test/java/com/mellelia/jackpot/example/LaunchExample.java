/*
 * Launches JackpotActivity with a VIEW intent for the URI given as the uri system property,
 * falling back to the jackpotsample invite link, and prints each message Unity received. It
 * asserts nothing, so it passes whatever is sent and serves for trying a link by hand.
 */
package com.mellelia.jackpot.example;

import android.content.Intent;
import android.net.Uri;

import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.jackpot.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity's part: Android (Robolectric) launches JackpotActivity with the deep link given as
 * -Duri=..., and each message that Unity received is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() {
        // Without -Duri the default link is used, so the run always has something to print.
        String uri = System.getProperty("uri", "jackpotsample://invite?code=42");
        Robolectric.buildActivity(JackpotActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
        for (String message : UnityMessages.all()) {
            System.out.println("Unity received: " + message);
        }
    }
}
