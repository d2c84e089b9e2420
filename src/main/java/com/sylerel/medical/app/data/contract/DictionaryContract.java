/*
 * Builds the provider's content URIs from one authority, and Favorites.CONTENT_URI is the base URI
 * with "favorite" appended, to which callers add an entry id.
 */
package com.sylerel.medical.app.data.contract;

import android.net.Uri;

/**
 * The content URIs of RefContentProvider.
 */
public final class DictionaryContract {
    public static final String AUTHORITY = "com.dictionary.microbiology.science.bacteria.pathogens.base";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/");

    public static final class Favorites {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "favorite");
    }
}
