package com.letv.euitransfer;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Plays the phone's media store (authority "media": content://media/external/images/media,
 * .../audio/media and .../file) in tests, over in-memory SQLite. As the phone's provider does, it
 * puts the caller's selection in parentheses after its own table filter. Register it with
 * Robolectric.buildContentProvider(FakeMediaProvider.class).create(MediaStore.AUTHORITY).
 */
public class FakeMediaProvider extends FakeProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, format INTEGER DEFAULT 0,"
                + " media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT, date_modified INTEGER, _size INTEGER)");
        return true;
    }

    /** The media_type of a uri's table: 1 images, 2 audio, 0 all files. */
    private static int mediaType(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        return kind.equals("images") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : kind.equals("audio") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        if (mediaType(uri) != 0) {
            builder.appendWhere("media_type = " + mediaType(uri));
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (mediaType(uri) != 0) {
            values.put("media_type", mediaType(uri));
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, values));
    }
}
