/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers (ContactHelper, ContactImporter). Base of the library's checked exceptions.
 */
package com.android.vcard.exception;

public class VCardException extends Exception {
    public VCardException() {
    }

    public VCardException(String message) {
        super(message);
    }
}
