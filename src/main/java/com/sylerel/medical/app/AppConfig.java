package com.sylerel.medical.app;

/**
 * Fixed settings of the dictionary.
 */
public class AppConfig {
    /** The most entries that the history lists. */
    public static final int historyLimit = 50;
    /** An image's _id in urlimage is the _id of its entry plus this offset. */
    public static final Integer offsetImageId = 1000;
}
