/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers. A vCard nested in another one.
 */
package com.android.vcard.exception;

public class VCardNestedException extends VCardNotSupportedException {
}
