// Stand-in for the device's contacts provider (Robolectric has none): see README.md.
package com.android.providers.contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Keeps the owner's profile and the contacts' phone rows in an in-memory database, for
 * ContactsContract.AUTHORITY. Rows come in through insert; queries need READ_CONTACTS.
 */
public class ContactsProvider extends ContentProvider {

    private static final String[] TABLES = {"profile", "phones"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "profile", 0);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", 1);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: requires " + Manifest.permission.READ_CONTACTS);
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, Long.toString(db.insert(table(uri), null, values)));
    }

    /**
     * Gives null for every URI in this stub, whereas the device's contacts provider gives a MIME
     * type for the URIs it serves.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Removes nothing and reports 0 rows, unlike the device's provider, which deletes the matching
     * rows; update below likewise changes nothing.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
