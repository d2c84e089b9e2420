package com.sylerel.medical.app.data.models;

import java.util.Locale;

/**
 * State shared by the whole app.
 */
public class StaticData {
    /** The current language, the device's by default. */
    public static String lang = Locale.getDefault().getLanguage();
}
