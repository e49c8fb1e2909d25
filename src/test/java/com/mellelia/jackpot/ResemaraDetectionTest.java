/*
 * Checks ResemaraDetectionIdentifierRequest from start to finish. With an advertising id set
 * through the AdvertisingIdClient system property, the listener gets the expected hex id and kind
 * Succeeded on a thread other than the test's. With no id set, it gets an empty id and
 * GooglePlayServicesNotAvailable. The activity is launched before each test and the property is
 * cleared after it.
 */
package com.mellelia.jackpot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResemaraDetectionTest {
    private String id;
    /**
     * -1 is no kind's value, so a listener that never ran can be told apart from kind 0.
     */
    private int kind = -1;
    private Thread thread;

    @Before
    public void launch() {
        Robolectric.buildActivity(JackpotActivity.class).setup();
    }

    @After
    public void clearId() {
        // Clears the property so one test's id does not carry over into the next, which needs it
        // absent.
        System.clearProperty(AdvertisingIdClient.ID_PROPERTY);
    }

    private void request() throws InterruptedException {
        // The result arrives on another thread, so the latch makes the test wait up to 10 seconds;
        // a false await fails the test instead of letting it read fields still at their initial
        // values.
        final CountDownLatch done = new CountDownLatch(1);
        new ResemaraDetectionIdentifierRequest(new Listener() {
            @Override
            public void onReceived(String received, int receivedKind) {
                id = received;
                kind = receivedKind;
                // Saved so the test can check that the callback did not run on the calling thread.
                thread = Thread.currentThread();
                done.countDown();
            }
        }).createResemaraDetectionId();
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void idIsMd5OfAdvertisingIdAndPackage() throws Exception {
        System.setProperty(AdvertisingIdClient.ID_PROPERTY, "test-ad-id");
        request();
        assertEquals("096c388bf99f776c99705a54c8b5d0e3", id);
        assertEquals(ResemaraDetectionIdResultKind.Succeeded.getKindInt(), kind);
        assertNotSame(Thread.currentThread(), thread);
    }

    @Test
    public void withoutPlayServicesTheKindSaysSo() throws Exception {
        request();
        assertEquals("", id);
        assertEquals(ResemaraDetectionIdResultKind.GooglePlayServicesNotAvailable.getKindInt(), kind);
    }
}
