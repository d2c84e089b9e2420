/*
 * Turns a language string into an entry Lang code: "de" gives 2, while "fr" or null gives 1
 * without throwing.
 */
package com.sylerel.medical.app.utils;

/**
 * Maps a language code to the Lang code of the dictionary's entries.
 */
public class LangCode {
    public static final int ENGLISH = 1;
    public static final int GERMAN = 2;

    /** A language that the dictionary lacks gets English's code. */
    public static int getCode(String lang) {
        return "de".equals(lang) ? GERMAN : ENGLISH;
    }
}
