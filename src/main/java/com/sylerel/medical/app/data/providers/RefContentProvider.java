/*
 * Serves the dictionary database to other app components through content URIs: a static UriMatcher
 * maps each path to an integer code, and getType, query, insert and delete switch on that code.
 * Every operation works through the shared DictionaryDatabase instance obtained in onCreate,
 * calling ensureOpen first, and most queries are built as raw SQL text. The letter, search,
 * favorites and history queries return only _id columns limited to the language code of
 * StaticData.lang. Favorites are a flag column on dictionary rows that insert sets and delete
 * clears.
 */
package com.sylerel.medical.app.data.providers;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.sylerel.medical.app.AppConfig;
import com.sylerel.medical.app.utils.LangCode;
import com.sylerel.medical.app.data.contract.DictionaryContract;
import com.sylerel.medical.app.data.db.DictionaryDatabase;
import com.sylerel.medical.app.data.models.StaticData;

import java.util.Locale;

public class RefContentProvider extends ContentProvider {

    /**
     * Codes returned by uriMatcher; a code that a method does not switch on makes query and insert
     * return null and delete return 0.
     */
    public static final int QUERY_LIST_LETTER = 1;
    public static final int QUERY_ITEM = 2;

    public static final int QUERY_LIST_FILTER = 3;
    public static final int QUERY_LIST_FAVORITES = 4;

    public static final int QUERY_ITEM_FAVORITE = 5;
    public static final int QUERY_ITEM_BY_URL = 6;
    public static final int QUERY_HISTORY =7;

    /**
     * DELETE_FAVORITE has the same value as QUERY_ITEM_FAVORITE, so a "favorite/<id>" URI matches
     * it: query reads the favorite through that path, insert sets the flag and delete clears it.
     */
    public static final int DELETE_FAVORITE = 5;
    public static final int INSERT_HISTORY = 8;

    public static final int QUERY_CONTENT_BLOCK = 9 ;
    public static final int QUERY_ITEM_BY_TITLE = 10 ;
    public static final int QUERY_IMAGES_BASE = 11 ;
    public static final int QUERY_IMAGES_LIST = 12 ;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(DictionaryContract.AUTHORITY, "titles", QUERY_LIST_LETTER);
        uriMatcher.addURI(DictionaryContract.AUTHORITY, "detail/*", QUERY_ITEM);

        uriMatcher.addURI(DictionaryContract.AUTHORITY, "title/*", QUERY_ITEM_BY_TITLE);
        uriMatcher.addURI(DictionaryContract.AUTHORITY, "detail_by_url/*", QUERY_ITEM_BY_URL);

        uriMatcher.addURI(DictionaryContract.AUTHORITY, "search", QUERY_LIST_FILTER);

        uriMatcher.addURI(DictionaryContract.AUTHORITY, "favorites", QUERY_LIST_FAVORITES);
        uriMatcher.addURI(DictionaryContract.AUTHORITY, "favorite/*", QUERY_ITEM_FAVORITE);

        uriMatcher.addURI(DictionaryContract.AUTHORITY, "history", QUERY_HISTORY);
        uriMatcher.addURI(DictionaryContract.AUTHORITY, "history_iem/*", INSERT_HISTORY);

        uriMatcher.addURI(DictionaryContract.AUTHORITY, "block_content/*", QUERY_CONTENT_BLOCK);

        uriMatcher.addURI(DictionaryContract.AUTHORITY, "base_image4item/*", QUERY_IMAGES_BASE);
        uriMatcher.addURI(DictionaryContract.AUTHORITY, "list_images4item/*", QUERY_IMAGES_LIST);

    }

    DictionaryDatabase database;



    @Override
    public boolean onCreate() {
        database = DictionaryDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The dir type marks codes that can yield many rows, and the item type marks codes keyed
        // by one id, URL or segment; an unmatched URI throws.
        switch (uriMatcher.match(uri)) {
            case QUERY_LIST_LETTER:
            case QUERY_LIST_FILTER:
            case QUERY_LIST_FAVORITES:
            case QUERY_HISTORY:
            case QUERY_IMAGES_LIST:
                return "vnd.android.cursor.dir/titles";

            case QUERY_ITEM:
            case QUERY_ITEM_FAVORITE:
            case QUERY_ITEM_BY_URL:
            case INSERT_HISTORY:
            case QUERY_CONTENT_BLOCK:
            case QUERY_ITEM_BY_TITLE:
            case QUERY_IMAGES_BASE:
                return "vnd.android.cursor.item/detail";
        }
        throw new UnsupportedOperationException("Unknown uri: " + uri);

    }

    @SuppressLint("DefaultLocale")
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any exception raised here, such as NumberFormatException from a non-numeric id segment
        // or a NullPointerException when db is null, is logged to Crashlytics, and the method
        // returns null instead of throwing.
        try {
            database.ensureOpen();
            String SQL;
            switch (uriMatcher.match(uri)) {

                case QUERY_LIST_LETTER:
                case QUERY_LIST_FILTER:
                // All three paths share this query, and only the "favorites=true" parameter
                // restricts it to favorites; a filter is ignored when that parameter is set.
                case QUERY_LIST_FAVORITES: {
                    String filter    = uri.getQueryParameter("filter");
                    boolean isFavorites = "true".equals(uri.getQueryParameter("favorites"));

                    int code =  LangCode.getCode(StaticData.lang);

                    StringBuilder builder = new StringBuilder(
                            String.format("SELECT %s FROM %s WHERE Lang = %s ",
                                    "_id", "dictionary", Integer.toString(code)
                            ));
                    // Each space-separated word adds its own lowercase LIKE condition, so every
                    // word must appear somewhere in Name4Search, in any order; for example, "acute
                    // fever" adds LIKE '%acute%' and LIKE '%fever%'. sqlEscapeString wraps each
                    // pattern in single quotes.
                    if(!isFavorites && filter != null && !filter.isEmpty()){
                        String[] words = filter.trim().split(" ");
                        if(words.length > 0) {
                            for (String word : words) {
                                builder.append(String.format(" AND %s  like %s", "Name4Search", DatabaseUtils.sqlEscapeString("%"+ word.toLowerCase(Locale.getDefault())+"%")));
                            }
                        }
                    }
                    if(isFavorites){
                        builder.append(String.format(" AND %s>0", "is_favorites"));
                    }

                    if(database.db==null) return null;
                    return   database.db.rawQuery(builder.toString(), null);
                }
                case QUERY_ITEM: {
                    // The segment is parsed to int before it goes into the SQL, so only digits
                    // reach the text; unlike the list queries, this lookup is not limited by
                    // language.
                    int id=Integer.parseInt(uri.getLastPathSegment());
                    SQL = String.format("SELECT  %s, %s, %s, %s, %s, %s FROM %s WHERE %s=%s",
                            "_id", "Name", "Ref", "is_favorites", "Url", "KwRef", "dictionary", "_id", String.valueOf(id));
                    return database.db.rawQuery(SQL,  null);
                }
                case QUERY_ITEM_FAVORITE: {
                    int id = Integer.parseInt(uri.getLastPathSegment());
                    // Here the projection is handed to DictionaryDatabase; the other cases ignore
                    // projection, selection, selectionArgs and sortOrder.
                    return database.queryFavorite(id, projection);
                }
                case QUERY_ITEM_BY_URL: {
                    int code =  LangCode.getCode(StaticData.lang);
                    // The URL segment is not parsed but quoted with sqlEscapeString, and the match
                    // is also limited to the current language.
                    String url = uri.getLastPathSegment();
                    SQL = String.format("SELECT  %s, %s, %s, %s, %s, %s FROM %s WHERE Lang = %s AND %s=%s",
                            "_id", "Name", "Ref", "is_favorites", "Url", "KwRef", "dictionary",
                            Integer.toString(code), "Url", DatabaseUtils.sqlEscapeString(url));
                    return database.db.rawQuery(SQL,  null);
                }
                case QUERY_HISTORY: {
                    // Joins each history row's itemId to dictionary._id, orders by history._id
                    // descending and caps the result at AppConfig.historyLimit rows; Locale.US
                    // keeps the %d output in ASCII digits.
                    SQL = String.format(Locale.US, "SELECT %s.%s FROM %s INNER JOIN %s ON %s.%s=%s WHERE Lang = %s ORDER BY %s.%s DESC  LIMIT %d",
                            "dictionary", "_id",
                            "history",
                            "dictionary",
                            "dictionary",
                            "_id",
                            "itemId",
                            Integer.toString(LangCode.getCode(StaticData.lang)),
                            "history",
                            "_id",
                            AppConfig.historyLimit
                    );
                    if(database.db==null) return null;
                    return database.db.rawQuery(SQL,  null);
                }
                case QUERY_CONTENT_BLOCK: {
                    int id = Integer.parseInt(uri.getLastPathSegment());
                    SQL = "SELECT  Content FROM blocks WHERE _id=" + id;
                    return database.db.rawQuery(SQL,  null);
                }
                case QUERY_ITEM_BY_TITLE: {
                    // Despite the path name, the row is matched by numeric _id. The LEFT JOIN
                    // keeps the dictionary row even when no image row exists, leaving urlSmall
                    // null; if the offset were 100, item 5 would pair with image row 105.
                    int id = Integer.parseInt(uri.getLastPathSegment());
                    // Image ids are the item ids shifted by a fixed offset
                    SQL = String.format("SELECT  %s.%s, %s, %s, %s FROM %s  LEFT JOIN %s ON %s.%s=(%s.%s-%s) WHERE %s.%s=%s",
                            "dictionary", "_id", "Name", "is_favorites", "urlSmall", "dictionary", "urlimage",
                            "dictionary", "_id", "urlimage", "_id",
                            AppConfig.offsetImageId.toString(), "dictionary", "_id",
                            String.valueOf(id));
                    return database.db.rawQuery(SQL,  null);
                }
                case QUERY_IMAGES_BASE: {
                    int id=Integer.parseInt(uri.getLastPathSegment());
                    // Uses the same filter as QUERY_IMAGES_LIST but is capped at one row; the id
                    // is compared with urlimage._id directly, without the offset.
                    SQL = String.format("SELECT  %s, %s, %s, %s FROM %s WHERE %s=%s LIMIT 1",
                            "_id", "urlFull", "urlSmall", "urlDescription", "urlimage", "_id", String.valueOf(id));
                    return database.db.rawQuery(SQL,  null);
                }
                case QUERY_IMAGES_LIST: {
                    int id=Integer.parseInt(uri.getLastPathSegment());
                    SQL = String.format("SELECT  %s, %s, %s, %s FROM %s WHERE %s=%s",
                            "_id", "urlFull", "urlSmall", "urlDescription", "urlimage", "_id", String.valueOf(id));
                    return database.db.rawQuery(SQL,  null);
                }

            }

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        // Reached after a logged exception, for unmatched URIs, and for matched codes with no
        // query case, such as INSERT_HISTORY.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike query, insert and delete have no try block, so a non-numeric id segment throws to
        // the caller.
        database.ensureOpen();

        switch (uriMatcher.match(uri)){
            case INSERT_HISTORY: {
                int id = Integer.parseInt(uri.getLastPathSegment());
                return database.addToHistory(id);
            }

            // Reached through "favorite/<id>". Setting is_favorites to 1 makes the row pass the
            // favorites filter, and the returned Uri appends the id to the Favorites content URI;
            // values is not read.
            case DELETE_FAVORITE: {
                int id = Integer.parseInt(uri.getLastPathSegment());
                ContentValues favoriteValues = new ContentValues();
                favoriteValues.put("is_favorites", 1);
                database.db.update("dictionary", favoriteValues, "_id=" + id, null);
                return ContentUris.withAppendedId(DictionaryContract.Favorites.CONTENT_URI, id);
            }
            default:
                return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        database.ensureOpen();
        switch (uriMatcher.match(uri)){

            case DELETE_FAVORITE:
                int id = Integer.parseInt(uri.getLastPathSegment());
                ContentValues favoriteValues = new ContentValues();
                favoriteValues.put("is_favorites", 0);
                return database.db.update("dictionary", favoriteValues, "_id=" + id, null);
        }

        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }


}
