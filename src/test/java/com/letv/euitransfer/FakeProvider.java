package com.letv.euitransfer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** Base of the tests' providers, which play the phone's stores for queries and inserts only. */
public abstract class FakeProvider extends ContentProvider {

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
