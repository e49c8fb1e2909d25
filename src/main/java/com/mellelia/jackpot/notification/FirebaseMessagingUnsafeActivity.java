/*
 * Overrides getDefaultClasses from FirebaseMessagingActivity to supply an empty array.
 */
package com.mellelia.jackpot.notification;

public class FirebaseMessagingUnsafeActivity extends FirebaseMessagingActivity {
    @Override
    protected Class[] getDefaultClasses() {
        return new Class[0];
    }
}
