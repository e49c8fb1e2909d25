/*
 * Checks that the NativeInput overlay passes each touch both to the native library and to the
 * views under it. The test attaches the overlay to a JackpotActivity, sends a scripted two-finger
 * gesture and then detaches it. It then compares the lines the native side appended to the log
 * file since the test began. event builds the MotionEvents with fixed pointer ids and times.
 */
package com.mellelia.penguin.nativeinputplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mellelia.jackpot.JackpotActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The libNativeInput stand-in appends what it receives to $NATIVE_INPUT_LOG (set by the build). */
@RunWith(RobolectricTestRunner.class)
public class NativeInputTest {
    private static final Path LOG = Paths.get(System.getenv("NATIVE_INPUT_LOG"));

    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids start at 7, so the log's 7 and 8 are pointers 0 and 1; an odd last value in xy
            // is ignored.
            properties[i].id = i + 7;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time is 100 and event time is 250; the 250 reappears as the last field of every
        // logged touch.
        return MotionEvent.obtain(100, 250, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachTheNativeSideAndTheViewsBelow() throws Exception {
        Activity activity = Robolectric.buildActivity(JackpotActivity.class).setup().get();
        ViewGroup root = activity.findViewById(android.R.id.content);
        final List<Integer> below = new ArrayList<>();
        root.addView(new View(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Records each action this view receives, proving that the overlay lets touches
                // pass through to lower views.
                below.add(event.getActionMasked());
                return true;
            }
        });
        // Only bytes appended after this point are compared, so earlier content of the log does
        // not matter.
        long logStart = Files.exists(LOG) ? Files.size(LOG) : 0;

        NativeInput.AttachNativeInput();
        // The looper is idled so that work posted by the attach runs before the overlay is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        NativeInput overlay = NativeInput.getInstance();
        assertSame(overlay, root.getChildAt(root.getChildCount() - 1));
        // With scale 2, the logged x is twice the event x and y is flipped to h minus y, so the
        // first touch at (10, 20) logs 20.0 and h-20. The phase is 1 for a down, 2 for a move and
        // 4 for an up or a cancel.
        overlay.setScaleX(2f);
        int h = overlay.getHeight();
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
        // Index 1 in the action marks the second finger, so only pointer 8 is logged for this
        // event.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        // Without an index this lifts pointer 0, so only id 7 is logged, with phase 4.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP, 11, 21, 31, 41));
        // A new finger takes the freed id 7, then the system cancels the gesture.
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN, 12, 22, 32, 42));
        overlay.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 12, 22, 32, 42));
        NativeInput.DetachNativeInput();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(overlay.getParent());
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_CANCEL), below);
        byte[] log = Files.readAllBytes(LOG);
        assertEquals(Arrays.asList(
                "lock", "stockNativeTouch 7 20.0 " + (h - 20) + ".0 1 250", "unlock",
                "lock", "stockNativeTouch 8 60.0 " + (h - 40) + ".0 1 250", "unlock",
                "lock", "stockNativeTouch 7 22.0 " + (h - 21) + ".0 2 250",
                "stockNativeTouch 8 62.0 " + (h - 41) + ".0 2 250", "unlock",
                "lock", "stockNativeTouch 7 22.0 " + (h - 21) + ".0 4 250", "unlock",
                "lock", "stockNativeTouch 7 24.0 " + (h - 22) + ".0 1 250", "unlock",
                "lock", "stockNativeTouch 7 24.0 " + (h - 22) + ".0 4 250",
                "stockNativeTouch 8 64.0 " + (h - 42) + ".0 4 250", "unlock",
                "clearTouch"),
                Arrays.asList(new String(log, (int) logStart, (int) (log.length - logStart)).split("\n")));
        // Robolectric's clock stands still unless advanced, so the overlay's time must match
        // uptimeMillis exactly.
        assertEquals(SystemClock.uptimeMillis(), overlay.GetSystemTime(), 0);
    }
}
