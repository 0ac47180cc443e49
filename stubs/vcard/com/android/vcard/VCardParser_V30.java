/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers. Parser of vCard 3.0; throws VCardVersionException on a card of another version.
 */
package com.android.vcard;

import ezvcard.VCardVersion;

public class VCardParser_V30 extends VCardParser {
    public VCardParser_V30() {
        super(VCardVersion.V3_0);
    }

    /** The type (Android's vCard type bits) changes nothing here. */
    public VCardParser_V30(int vcardType) {
        this();
    }
}
