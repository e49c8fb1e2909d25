/*
 * Wraps android.util.Log with a fixed tag and a static switch. The switch is off until
 * ActivityCallback.onResume sets it from the debuggable flag, so every call is silent before that
 * and in release builds.
 */
package com.mellelia.jackpot.notification;

public class Log {

    private static final String TAG = "Jackpot Android";
    private static boolean loggable = false;

    public static void setLoggable(boolean value){
        loggable = value;
    }

    /**
     * message.toString() runs only when logging is on, so a null message throws only then.
     */
    public static void d(CharSequence message) {
        if (loggable) {
            android.util.Log.d(TAG, message.toString());
        }
    }

    public static void d(CharSequence message, Throwable e) {
        if (loggable) {
            android.util.Log.d(TAG, message.toString(), e);
        }
    }

    public static void e(CharSequence message) {
        if (loggable) {
            android.util.Log.e(TAG, message.toString());
        }
    }

    public static void e(CharSequence message, Throwable e) {
        if (loggable) {
            android.util.Log.e(TAG, message.toString(), e);
        }
    }
}
