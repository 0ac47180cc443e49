/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers. Counts the cards a parser reads.
 */
package com.android.vcard;

import ezvcard.VCard;

public class VCardEntryCounter implements VCardInterpreter {
    private int mCount;

    @Override
    public void onEntryParsed(VCard card) {
        mCount++;
    }

    public int getCount() {
        return mCount;
    }
}
