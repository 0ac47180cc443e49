/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers (ContactImporter). Writes each entry into the contacts provider as one
 * RawContacts row plus its Data rows, in applyBatch calls; the last batch goes in onEnd.
 */
package com.android.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

public class VCardEntryCommitter implements VCardEntryHandler {
    private static final String TAG = "VCardEntryCommitter";
    // An entry's rows always go in one batch, as its Data rows refer back to its RawContacts row.
    private static final int BATCH_SIZE = 400;

    private final ContentResolver mResolver;
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<>();

    public VCardEntryCommitter(ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onEntryCreated(VCardEntry entry) {
        entry.addInsertOperations(mOperations);
        if (mOperations.size() >= BATCH_SIZE) {
            flush();
        }
    }

    @Override
    public void onEnd() {
        flush();
    }

    private void flush() {
        if (mOperations.isEmpty()) {
            return;
        }
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "applyBatch failed", e);
        }
        mOperations.clear();
    }
}
