/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers. Told by VCardEntryConstructor of each contact built from a vCard stream.
 */
package com.android.vcard;

public interface VCardEntryHandler {
    void onStart();

    void onEntryCreated(VCardEntry entry);

    void onEnd();
}
