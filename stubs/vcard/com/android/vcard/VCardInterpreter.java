/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers (ContactHelper, ContactImporter). Receives what a VCardParser reads; the
 * cards come whole, as ez-vcard's VCard objects.
 */
package com.android.vcard;

import ezvcard.VCard;

public interface VCardInterpreter {
    default void onVCardStarted() {
    }

    void onEntryParsed(VCard card);

    default void onVCardEnded() {
    }
}
