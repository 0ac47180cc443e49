/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers. Thrown by a parser given a card of another vCard version.
 */
package com.android.vcard.exception;

public class VCardVersionException extends VCardException {
    public VCardVersionException(String message) {
        super(message);
    }
}
