/*
 * Stores the application context in a static field during onCreate, so getContext returns null
 * until the application has been created.
 */
package com.sylerel.medical.app;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the parts that are called without one.
 */
public class DictionaryApp extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
