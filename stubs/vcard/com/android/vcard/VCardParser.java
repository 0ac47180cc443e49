/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers (ContactImporter). Reads vCard text with ez-vcard and hands each card to the
 * interpreters; VCardParser_V21 and VCardParser_V30 fix the version they accept.
 */
package com.android.vcard;

import com.android.vcard.exception.VCardException;
import com.android.vcard.exception.VCardVersionException;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class VCardParser {
    private final VCardVersion mVersion;
    private final List<VCardInterpreter> mInterpreters = new ArrayList<>();

    VCardParser(VCardVersion version) {
        mVersion = version;
    }

    public void addInterpreter(VCardInterpreter interpreter) {
        mInterpreters.add(interpreter);
    }

    /**
     * Reads every card of the stream (UTF-8; quoted-printable values in the charset their CHARSET
     * parameter names) and leaves the stream open. A card of another version stops the parse with
     * VCardVersionException; a card without VERSION counts as this parser's version.
     */
    public void parse(InputStream is) throws IOException, VCardException {
        VCardReader reader = new VCardReader(new InputStreamReader(is, StandardCharsets.UTF_8), mVersion);
        for (VCardInterpreter interpreter : mInterpreters) {
            interpreter.onVCardStarted();
        }
        VCard card;
        while ((card = reader.readNext()) != null) {
            if (card.getVersion() != mVersion) {
                throw new VCardVersionException("vCard " + card.getVersion().getVersion()
                        + " met by the " + mVersion.getVersion() + " parser");
            }
            for (VCardInterpreter interpreter : mInterpreters) {
                interpreter.onEntryParsed(card);
            }
        }
        for (VCardInterpreter interpreter : mInterpreters) {
            interpreter.onVCardEnded();
        }
    }

    /** addInterpreter followed by parse. */
    public void parse(InputStream is, VCardInterpreter interpreter) throws IOException, VCardException {
        addInterpreter(interpreter);
        parse(is);
    }
}
