/*
 * Exercises the content provider through the ContentResolver, with every query going to a URI
 * under AUTH after the sample database has been unpacked. The assertions show the sample holds
 * English entries 1 to 4 and German entries 5 and 6, and entry 5 shares entry 1's escherichia-coli
 * URL. After each test the DictionaryDatabase singleton is closed and dropped and the language is
 * set back to English, because both live in static fields that would carry into the next test.
 */
package com.sylerel.medical.app.data.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.sylerel.medical.app.data.contract.DictionaryContract;
import com.sylerel.medical.app.data.db.DictionaryDatabase;
import com.sylerel.medical.app.data.models.StaticData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RefContentProviderTest {
    public static final String AUTH = "content://com.dictionary.microbiology.science.bacteria.pathogens.base/";

    private ContentResolver resolver;

    @Before
    public void unpackSample() throws Exception {
        // Unpacks on the test thread with a listener that ignores progress, overwriting any
        // earlier copy so each test starts from the sample as shipped.
        DictionaryDatabase.getInstance(RuntimeEnvironment.getApplication()).unpack(percent -> { });
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void forgetDatabase() throws Exception {
        forgetDatabaseInstance();
        StaticData.lang = "en";
    }

    /** Each test runs in a new app, so the singleton of the last one must go. */
    public static void forgetDatabaseInstance() throws Exception {
        // Closing first releases the open connection before the instance goes; the null field
        // makes the next getInstance build a new one with the new test's application.
        DictionaryDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
        Field instance = DictionaryDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private Cursor query(String path) {
        return resolver.query(Uri.parse(AUTH + path), null, null, null, null);
    }

    /**
     * Collects one column as strings in cursor order and closes the cursor; a missing column
     * throws IllegalArgumentException from getColumnIndexOrThrow.
     */
    private List<String> column(String path, String name) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = query(path)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
            }
        }
        return values;
    }

    @Test
    public void titlesListEveryEntryOfTheCurrentLanguageOnly() {
        assertEquals(Arrays.asList("1", "2", "3", "4"), column("titles", "_id"));
        // The language is read from StaticData.lang at query time, so the next query already lists
        // only entries 5 and 6.
        StaticData.lang = "de";
        assertEquals(Arrays.asList("5", "6"), column("titles", "_id"));
    }

    @Test
    public void searchNeedsEveryWordInAnyCase() {
        // Filter words match case-insensitively and inside names: "OCOCCUS" finds 2 and 3, adding
        // "Pneu" narrows the result to 3, and words that no single entry holds together give
        // nothing.
        assertEquals(Arrays.asList("2", "3"), column("search?filter=OCOCCUS", "_id"));
        assertEquals(Arrays.asList("3"), column("search?filter=occus%20Pneu", "_id"));
        assertEquals(Arrays.asList(), column("search?filter=coli%20aureus", "_id"));
        // A quote in the filter must give an empty result rather than an SQL error.
        assertEquals(Arrays.asList(), column("search?filter=o'brien", "_id"));
    }

    @Test
    public void favoritesAreMarkedListedAndUnmarked() {
        Uri favorite = Uri.parse(AUTH + "favorite/2");
        assertEquals(Uri.withAppendedPath(DictionaryContract.Favorites.CONTENT_URI, "2"),
                resolver.insert(favorite, new ContentValues()));
        try (Cursor cursor = resolver.query(favorite, new String[]{"is_favorites"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getInt(0));
        }
        assertEquals(Arrays.asList("2"), column("titles?favorites=true", "_id"));
        assertEquals(Arrays.asList("2"), column("favorites?favorites=true", "_id"));
        // The filter is ignored in favorites mode.
        assertEquals(Arrays.asList("2"), column("search?filter=coli&favorites=true", "_id"));
        // Only the exact value "true" turns favorites mode on; "yes" falls back to the filter
        // search, which finds entry 1 for "coli".
        assertEquals(Arrays.asList("1"), column("search?filter=coli&favorites=yes", "_id"));

        assertEquals(1, resolver.delete(favorite, null, null));
        assertEquals(Arrays.asList(), column("titles?favorites=true", "_id"));
    }

    @Test
    public void detailByIdAndByUrlInTheCurrentLanguage() {
        try (Cursor cursor = query("detail/2")) {
            // The detail columns come in this fixed order, which the index-based reads below rely
            // on.
            assertEquals(Arrays.asList("_id", "Name", "Ref", "is_favorites", "Url", "KwRef"),
                    Arrays.asList(cursor.getColumnNames()));
            cursor.moveToFirst();
            assertEquals("Staphylococcus aureus", cursor.getString(1));
            assertEquals("staphylococcus-aureus", cursor.getString(4));
        }
        // A non-numeric id yields a null cursor instead of an exception.
        assertNull(query("detail/two"));

        assertEquals(Arrays.asList("1"), column("detail_by_url/escherichia-coli", "_id"));
        StaticData.lang = "de";
        assertEquals(Arrays.asList("5"), column("detail_by_url/escherichia-coli", "_id"));
    }

    @Test
    public void titleJoinsTheImageOfItsEntry() {
        assertEquals(Arrays.asList("images/saureus_small.png"), column("title/2", "urlSmall"));
        // An entry with no image still gives one row, with urlSmall null.
        assertEquals(Arrays.asList((String) null), column("title/3", "urlSmall"));
    }

    @Test
    public void historyListsEachReadOnceNewestFirst() {
        for (int id : new int[]{1, 2, 1, 5}) {
            assertEquals(Uri.parse(AUTH + "history_iem/" + id), resolver.insert(Uri.parse(AUTH + "history_iem/" + id), null));
        }
        // Reads 1, 2, 1, 5 give 1 then 2 in English, because the repeated 1 moves ahead of 2;
        // entry 5 shows only under German.
        assertEquals(Arrays.asList("1", "2"), column("history", "_id"));
        StaticData.lang = "de";
        assertEquals(Arrays.asList("5"), column("history", "_id"));
    }

    @Test
    public void contentBlockAndImages() {
        assertEquals(1, column("block_content/1", "Content").size());
        // Image ids carry AppConfig.offsetImageId, so entry 1's images are asked for as 1001, that
        // is 1 plus 1000.
        assertEquals(Arrays.asList("images/ecoli_full.png", "images/ecoli_agar_full.png"),
                column("list_images4item/1001", "urlFull"));
        // base_image4item gives only the first of the images listed above.
        assertEquals(Arrays.asList("images/ecoli_full.png"), column("base_image4item/1001", "urlFull"));
    }

    @Test
    public void typesAndUnsupportedCalls() {
        assertEquals("vnd.android.cursor.dir/titles", resolver.getType(Uri.parse(AUTH + "search")));
        assertEquals("vnd.android.cursor.item/detail", resolver.getType(Uri.parse(AUTH + "detail/1")));
        Uri unknown = Uri.parse(AUTH + "unknown");
        // An unknown path throws from getType but gives null from insert and 0 from delete; update
        // changes nothing even on a known path, and a non-numeric history id throws
        // NumberFormatException.
        assertThrows(UnsupportedOperationException.class, () -> resolver.getType(unknown));
        assertNull(resolver.insert(unknown, new ContentValues()));
        assertEquals(0, resolver.delete(unknown, null, null));
        assertEquals(0, resolver.update(Uri.parse(AUTH + "favorite/1"), new ContentValues(), null, null));
        assertThrows(NumberFormatException.class, () -> resolver.insert(Uri.parse(AUTH + "history_iem/x"), null));
    }
}
