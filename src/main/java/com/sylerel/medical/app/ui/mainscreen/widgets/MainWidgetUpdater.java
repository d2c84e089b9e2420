/*
 * Sends a change notice on the provider's base URI through DictionaryApp's stored context, so
 * DictionaryApp.onCreate must have run first.
 */
package com.sylerel.medical.app.ui.mainscreen.widgets;

import com.sylerel.medical.app.DictionaryApp;
import com.sylerel.medical.app.data.contract.DictionaryContract;

/**
 * Tells whatever shows dictionary data that the data changed.
 */
public class MainWidgetUpdater {
    public static void update() {
        DictionaryApp.getContext().getContentResolver().notifyChange(DictionaryContract.BASE_CONTENT_URI, null);
    }
}
