// Stand-in for the Crashlytics SDK, whose crash reports go to a remote service: it writes what it
// is given to Android's log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.w(TAG, message);
    }

    /**
     * Crashlytics itself records this as a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Exception", throwable);
    }
}
