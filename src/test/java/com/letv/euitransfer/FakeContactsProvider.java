/*
 * Backs the contacts tests with an in-memory SQLite database. raw_contacts and data_rows are
 * tables. data is a view that adds contact_id equal to raw_contact_id, and contacts is a view that
 * takes display_name from the structured-name row. Uris map to TABLES by index, and inserts into
 * data land in data_rows.
 */
package com.letv.euitransfer;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Plays the contacts provider in tests (register it with
 * Robolectric.buildContentProvider(FakeContactsProvider.class).create(ContactsContract.AUTHORITY)):
 * inserts into raw_contacts and data, queries of contacts, raw_contacts and data, over an
 * in-memory SQLite database. Each raw contact is its own contact, with the same id.
 */
public class FakeContactsProvider extends FakeProvider {
    /**
     * Each name's index is its UriMatcher code and is used to index back into this array, so the
     * order matters.
     */
    private static final String[] TABLES = {"contacts", "raw_contacts", "data"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(ContactsContract.AUTHORITY, TABLES[i], i);
        }
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        StringBuilder columns = new StringBuilder();
        // Declares data1 to data14 as TEXT; data15, the photo column, is declared BLOB below.
        for (int i = 1; i < 15; i++) {
            columns.append(", data").append(i).append(" TEXT");
        }
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data_rows (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT"
                + columns + ", data15 BLOB)");
        db.execSQL("CREATE VIEW data AS SELECT *, raw_contact_id AS contact_id FROM data_rows");
        // display_name is the structured-name row's data1; with no such row it is null.
        db.execSQL("CREATE VIEW contacts AS SELECT _id, (SELECT data1 FROM data_rows WHERE raw_contact_id ="
                + " raw_contacts._id AND mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                + "') AS display_name FROM raw_contacts");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(TABLES[MATCHER.match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = TABLES[MATCHER.match(uri)];
        // Views take no inserts, so data rows go to data_rows. The returned uri ends in the new
        // row id, which applyBatch back references read.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table.equals("data") ? "data_rows" : table, "_id", values));
    }
}
