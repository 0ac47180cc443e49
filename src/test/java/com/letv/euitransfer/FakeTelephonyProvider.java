package com.letv.euitransfer;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Plays the phone's message store (authority "sms": content://sms/inbox and /sent) and call log
 * (CallLog.AUTHORITY: content://call_log/calls) in tests, over in-memory SQLite, with a stock
 * phone's columns. Register each authority with
 * Robolectric.buildContentProvider(FakeTelephonyProvider.class).create(authority).
 */
public class FakeTelephonyProvider extends FakeProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER, read INTEGER, type INTEGER)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
        return true;
    }

    /** The message box of an sms uri as its type (1 inbox, 2 sent), 0 for all. */
    private static int box(Uri uri) {
        return uri.getPathSegments().isEmpty() ? 0 : uri.getLastPathSegment().equals("inbox") ? 1 : 2;
    }

    private static boolean isSms(Uri uri) {
        return uri.getAuthority().equals("sms");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isSms(uri) || box(uri) == 0) {
            return db.query(isSms(uri) ? "sms" : "calls", projection, selection, selectionArgs, null, null, sortOrder);
        }
        String where = "type = " + box(uri) + (selection == null ? "" : " AND (" + selection + ")");
        return db.query("sms", projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isSms(uri) && box(uri) != 0) {
            values.put("type", box(uri));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(isSms(uri) ? "sms" : "calls", null, values));
    }
}
