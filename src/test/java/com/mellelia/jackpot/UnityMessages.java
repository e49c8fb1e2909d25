/*
 * Rebuilds the messages sent to Unity from Robolectric's captured log entries under
 * UnityPlayer.TAG, oldest first; tests compare this list after each step.
 */
package com.mellelia.jackpot;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What Unity received through the UnityPlayer stand-in, as "GameObject.Method(message)". */
public final class UnityMessages {
    private UnityMessages() {
    }

    public static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
