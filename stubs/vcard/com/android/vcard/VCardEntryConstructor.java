/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers (ContactImporter). Turns each parsed card into a VCardEntry and tells the
 * handlers: onStart at the start of the stream, onEntryCreated for each card, onEnd at its end.
 */
package com.android.vcard;

import android.accounts.Account;

import ezvcard.VCard;

import java.util.ArrayList;
import java.util.List;

public class VCardEntryConstructor implements VCardInterpreter {
    private final Account mAccount;
    private final List<VCardEntryHandler> mHandlers = new ArrayList<>();

    /** The parser has decoded the values already, so the type and charset change nothing here. */
    public VCardEntryConstructor(int vcardType, Account account, String targetCharset) {
        mAccount = account;
    }

    public void addEntryHandler(VCardEntryHandler handler) {
        mHandlers.add(handler);
    }

    /** Cards come whole from the parser, so no partial entry is ever held. */
    public void clear() {
    }

    @Override
    public void onVCardStarted() {
        for (VCardEntryHandler handler : mHandlers) {
            handler.onStart();
        }
    }

    @Override
    public void onEntryParsed(VCard card) {
        VCardEntry entry = new VCardEntry(card, mAccount);
        for (VCardEntryHandler handler : mHandlers) {
            handler.onEntryCreated(entry);
        }
    }

    @Override
    public void onVCardEnded() {
        for (VCardEntryHandler handler : mHandlers) {
            handler.onEnd();
        }
    }
}
