/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers. A vCard the library cannot handle.
 */
package com.android.vcard.exception;

public class VCardNotSupportedException extends VCardException {
}
