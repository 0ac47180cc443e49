/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers (ContactHelper). Reads contacts from the contacts provider, one at a time, and
 * writes each as vCard text with ez-vcard; in 2.1, non-ASCII values go quoted-printable with
 * CHARSET=UTF-8. Covers the rows VCardEntry writes back.
 */
package com.android.vcard;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.scribe.ScribeIndex;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.io.text.WriteContext;
import ezvcard.parameter.Encoding;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.VCardProperty;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

/**
 * Hands out contacts as vCard text, one per call. init collects the matching contact ids, and it
 * must run first. Each createOneEntry call then takes the next id, reads that contact's data rows,
 * turns the known mime types into ez-vcard properties, and writes the card. Stop calling once
 * isAfterLast is true.
 */
public class VCardComposer {
    private final ContentResolver mResolver;
    private final VCardVersion mVersion;
    private long[] mContactIds = new long[0];
    private int mPosition;

    /** The low bits of vcardType hold the version (0 is 2.1, 1 is 3.0); there are no handlers. */
    public VCardComposer(Context context, int vcardType, boolean careHandlerErrors) {
        mResolver = context.getContentResolver();
        mVersion = (vcardType & 3) == 1 ? VCardVersion.V3_0 : VCardVersion.V2_1;
    }

    /** Takes the ids of the contacts to write; false when the query gives nothing. */
    public boolean init(String selection, String[] selectionArgs) {
        Cursor cursor = mResolver.query(Contacts.CONTENT_URI, new String[] {Contacts._ID},
                selection, selectionArgs, Contacts._ID);
        if (cursor == null) {
            return false;
        }
        mContactIds = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            mContactIds[i] = cursor.getLong(0);
        }
        cursor.close();
        mPosition = 0;
        return mContactIds.length > 0;
    }

    public int getCount() {
        return mContactIds.length;
    }

    public boolean isAfterLast() {
        return mPosition >= mContactIds.length;
    }

    /** The next contact as one card, BEGIN:VCARD to END:VCARD with CRLF line ends. */
    public String createOneEntry() {
        VCard card = new VCard();
        Cursor cursor = mResolver.query(Data.CONTENT_URI, null, Data.CONTACT_ID + "=?",
                new String[] {String.valueOf(mContactIds[mPosition++])}, Data._ID);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                addRow(card, cursor);
            }
            cursor.close();
        }
        if (mVersion == VCardVersion.V2_1) {
            ScribeIndex scribes = new ScribeIndex();
            WriteContext context = new WriteContext(mVersion, null, false);
            for (VCardProperty property : card.getProperties()) {
                @SuppressWarnings("unchecked")
                VCardPropertyScribe<VCardProperty> scribe =
                        (VCardPropertyScribe<VCardProperty>) scribes.getPropertyScribe(property);
                if (!StandardCharsets.US_ASCII.newEncoder().canEncode(scribe.writeText(property, context))) {
                    property.getParameters().setEncoding(Encoding.QUOTED_PRINTABLE);
                }
            }
        }
        return Ezvcard.write(card).version(mVersion).prodId(false).go();
    }

    private static void addRow(VCard card, Cursor c) {
        switch (get(c, Data.MIMETYPE)) {
            case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE: {
                StructuredName n = new StructuredName();
                n.setFamily(get(c, CommonDataKinds.StructuredName.FAMILY_NAME));
                n.setGiven(get(c, CommonDataKinds.StructuredName.GIVEN_NAME));
                addIfSet(n.getAdditionalNames(), get(c, CommonDataKinds.StructuredName.MIDDLE_NAME));
                addIfSet(n.getPrefixes(), get(c, CommonDataKinds.StructuredName.PREFIX));
                addIfSet(n.getSuffixes(), get(c, CommonDataKinds.StructuredName.SUFFIX));
                card.setStructuredName(n);
                String displayName = get(c, CommonDataKinds.StructuredName.DISPLAY_NAME);
                if (displayName != null) {
                    card.setFormattedName(displayName);
                }
                break;
            }
            case CommonDataKinds.Phone.CONTENT_ITEM_TYPE: {
                Telephone tel = new Telephone(get(c, CommonDataKinds.Phone.NUMBER));
                VCardEntry.addTypes(tel, getInt(c, CommonDataKinds.Phone.TYPE),
                        VCardEntry.PHONE_TYPES, VCardEntry.PHONE_VCARD_TYPES);
                card.addTelephoneNumber(tel);
                break;
            }
            case CommonDataKinds.Email.CONTENT_ITEM_TYPE: {
                Email email = new Email(get(c, CommonDataKinds.Email.ADDRESS));
                VCardEntry.addTypes(email, getInt(c, CommonDataKinds.Email.TYPE),
                        VCardEntry.HOME_WORK_TYPES, VCardEntry.HOME_WORK_VCARD_TYPES);
                card.addEmail(email);
                break;
            }
            case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE: {
                Address adr = new Address();
                adr.setPoBox(get(c, CommonDataKinds.StructuredPostal.POBOX));
                adr.setExtendedAddress(get(c, CommonDataKinds.StructuredPostal.NEIGHBORHOOD));
                adr.setStreetAddress(get(c, CommonDataKinds.StructuredPostal.STREET));
                adr.setLocality(get(c, CommonDataKinds.StructuredPostal.CITY));
                adr.setRegion(get(c, CommonDataKinds.StructuredPostal.REGION));
                adr.setPostalCode(get(c, CommonDataKinds.StructuredPostal.POSTCODE));
                adr.setCountry(get(c, CommonDataKinds.StructuredPostal.COUNTRY));
                VCardEntry.addTypes(adr, getInt(c, CommonDataKinds.StructuredPostal.TYPE),
                        VCardEntry.HOME_WORK_TYPES, VCardEntry.HOME_WORK_VCARD_TYPES);
                card.addAddress(adr);
                break;
            }
            case CommonDataKinds.Organization.CONTENT_ITEM_TYPE: {
                String company = get(c, CommonDataKinds.Organization.COMPANY);
                String department = get(c, CommonDataKinds.Organization.DEPARTMENT);
                if (company != null || department != null) {
                    Organization org = new Organization();
                    org.getValues().add(company == null ? "" : company);
                    addIfSet(org.getValues(), department);
                    card.addOrganization(org);
                }
                String title = get(c, CommonDataKinds.Organization.TITLE);
                if (title != null) {
                    card.addTitle(title);
                }
                break;
            }
            case CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                card.addNote(get(c, CommonDataKinds.Note.NOTE));
                break;
            case CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                card.addUrl(get(c, CommonDataKinds.Website.URL));
                break;
            case CommonDataKinds.Event.CONTENT_ITEM_TYPE:
                if (getInt(c, CommonDataKinds.Event.TYPE) == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                    try {
                        card.setBirthday(new Birthday(VCardEntry.DATE.parse(get(c, CommonDataKinds.Event.START_DATE)), false));
                    } catch (ParseException e) {
                        // A birthday without its year ("--MM-dd") has no form in vCard 2.1.
                    }
                }
                break;
            case CommonDataKinds.Photo.CONTENT_ITEM_TYPE: {
                byte[] photo = c.getBlob(c.getColumnIndexOrThrow(CommonDataKinds.Photo.PHOTO));
                if (photo != null) {
                    // Every photo is tagged JPEG here, whatever its bytes hold, whereas Android's
                    // composer picks the image type from the data.
                    card.addPhoto(new Photo(photo, ImageType.JPEG));
                }
                break;
            }
            // Rows of other kinds, such as nicknames and instant-messaging addresses, are dropped
            // in this stub, while Android's composer writes them too.
            default:
                break;
        }
    }

    private static String get(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static void addIfSet(List<String> list, String value) {
        if (value != null) {
            list.add(value);
        }
    }
}
