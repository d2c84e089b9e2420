// Stand-in for the outside error reporter: it writes what it is given to Android's log.
package com.reporting.errors;

import android.util.Log;

public class ErrorReporter {
    public static void report(Throwable throwable, String message) {
        Log.e("ErrorReporter", message, throwable);
    }
}
