/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers. Parser of vCard 2.1; throws VCardVersionException on a 3.0 card.
 */
package com.android.vcard;

import ezvcard.VCardVersion;

public class VCardParser_V21 extends VCardParser {
    public VCardParser_V21() {
        super(VCardVersion.V2_1);
    }

    /** The type (Android's vCard type bits) changes nothing here. */
    public VCardParser_V21(int vcardType) {
        this();
    }
}
