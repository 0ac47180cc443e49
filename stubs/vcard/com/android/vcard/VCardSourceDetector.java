/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers. Estimates, from the cards a parser reads, the vCard type and the charset.
 */
package com.android.vcard;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.property.VCardProperty;

public class VCardSourceDetector implements VCardInterpreter {
    // Android's vCard type numbers: generic 2.1 and generic 3.0 (the low bits hold the version).
    private static final int TYPE_V21_GENERIC = 0xC0000000;
    private static final int TYPE_V30_GENERIC = 0xC0000001;

    private VCardVersion mVersion = VCardVersion.V2_1;
    private String mCharset;

    @Override
    public void onEntryParsed(VCard card) {
        mVersion = card.getVersion();
        for (VCardProperty property : card.getProperties()) {
            if (mCharset == null) {
                mCharset = property.getParameters().getCharset();
            }
        }
    }

    public int getEstimatedType() {
        return mVersion == VCardVersion.V3_0 ? TYPE_V30_GENERIC : TYPE_V21_GENERIC;
    }

    /** The first charset a CHARSET parameter names, or null when none does. */
    public String getEstimatedCharset() {
        return mCharset;
    }
}
