/*
 * Part of a small replacement for Android's vCard library (com.android.vcard), written for this
 * project's callers (ContactImporter). One parsed contact and the contacts-provider rows it makes:
 * name, phones, emails, addresses, organization, notes, websites, birthday and photo. The TYPE
 * tables here are shared with VCardComposer, which goes the other way.
 */
package com.android.vcard;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Note;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;
import ezvcard.property.VCardProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class VCardEntry {
    // Android's types and the vCard TYPE values that stand for them, index by index. Among the
    // rows whose values a property all has, the last one wins, so the more specific come later.
    static final int[] PHONE_TYPES = {CommonDataKinds.Phone.TYPE_HOME, CommonDataKinds.Phone.TYPE_MOBILE,
            CommonDataKinds.Phone.TYPE_WORK, CommonDataKinds.Phone.TYPE_FAX_WORK,
            CommonDataKinds.Phone.TYPE_FAX_HOME, CommonDataKinds.Phone.TYPE_PAGER};
    static final String[][] PHONE_VCARD_TYPES = {{"home"}, {"cell"}, {"work"}, {"fax", "work"},
            {"fax", "home"}, {"pager"}};
    // Email and StructuredPostal share the numbers of home (1) and work (2); other is 3 in both.
    /** The contacts provider keeps a birthday as yyyy-MM-dd. */
    static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    static final int[] HOME_WORK_TYPES = {CommonDataKinds.Email.TYPE_HOME, CommonDataKinds.Email.TYPE_WORK};
    static final String[][] HOME_WORK_VCARD_TYPES = {{"home"}, {"work"}};

    private final VCard mCard;
    private final Account mAccount;

    /**
     * Android's VCardEntry is built from an int vCard type and an account and is filled property
     * by property, whereas this stub takes a whole parsed ez-vcard card and reads it when the rows
     * are made.
     */
    VCardEntry(VCard card, Account account) {
        mCard = card;
        mAccount = account;
    }

    /** Adds the vCard TYPE values of an Android type to the property. */
    static void addTypes(VCardProperty property, int type, int[] types, String[][] vcardTypes) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                for (String vcardType : vcardTypes[i]) {
                    property.getParameters().addType(vcardType);
                }
            }
        }
    }

    /** The Android type of the property's TYPE values, or other when none fits. */
    static int androidType(VCardProperty property, int[] types, String[][] vcardTypes, int other) {
        List<String> have = new ArrayList<>();
        for (String vcardType : property.getParameters().getTypes()) {
            have.add(vcardType.toLowerCase(Locale.ROOT));
        }
        int type = other;
        for (int i = 0; i < types.length; i++) {
            if (have.containsAll(Arrays.asList(vcardTypes[i]))) {
                type = types[i];
            }
        }
        return type;
    }

    /** Appends the RawContacts insert and, referring back to it, the Data inserts of this entry. */
    void addInsertOperations(ArrayList<ContentProviderOperation> ops) {
        // Android's VCardEntry makes these rows in constructInsertOperations, which also takes a
        // ContentResolver and returns the list; this stub only appends to the list it is given,
        // and makes no rows for IM, nickname or SIP data, which the real class does.
        int rawContact = ops.size();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, mAccount == null ? null : mAccount.name)
                .withValue(RawContacts.ACCOUNT_TYPE, mAccount == null ? null : mAccount.type)
                .build());

        StructuredName n = mCard.getStructuredName();
        FormattedName fn = mCard.getFormattedName();
        if (n != null || fn != null) {
            ContentProviderOperation.Builder row = row(rawContact, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if (fn != null) {
                row.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, fn.getValue());
            }
            if (n != null) {
                row.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, n.getFamily())
                        .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, n.getGiven())
                        .withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, join(n.getAdditionalNames()))
                        .withValue(CommonDataKinds.StructuredName.PREFIX, join(n.getPrefixes()))
                        .withValue(CommonDataKinds.StructuredName.SUFFIX, join(n.getSuffixes()));
            }
            ops.add(row.build());
        }
        // Only six phone types are told apart here, and any other TYPE set becomes other.
        // Android's library also maps further types, such as car and ISDN, and keeps custom
        // labels.
        for (Telephone tel : mCard.getTelephoneNumbers()) {
            ops.add(row(rawContact, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Phone.NUMBER, tel.getText())
                    .withValue(CommonDataKinds.Phone.TYPE, androidType(tel, PHONE_TYPES, PHONE_VCARD_TYPES,
                            CommonDataKinds.Phone.TYPE_OTHER))
                    .build());
        }
        for (Email email : mCard.getEmails()) {
            ops.add(row(rawContact, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Email.ADDRESS, email.getValue())
                    .withValue(CommonDataKinds.Email.TYPE, androidType(email, HOME_WORK_TYPES,
                            HOME_WORK_VCARD_TYPES, CommonDataKinds.Email.TYPE_OTHER))
                    .build());
        }
        for (Address adr : mCard.getAddresses()) {
            ops.add(row(rawContact, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredPostal.POBOX, adr.getPoBox())
                    .withValue(CommonDataKinds.StructuredPostal.NEIGHBORHOOD, adr.getExtendedAddress())
                    .withValue(CommonDataKinds.StructuredPostal.STREET, adr.getStreetAddress())
                    .withValue(CommonDataKinds.StructuredPostal.CITY, adr.getLocality())
                    .withValue(CommonDataKinds.StructuredPostal.REGION, adr.getRegion())
                    .withValue(CommonDataKinds.StructuredPostal.POSTCODE, adr.getPostalCode())
                    .withValue(CommonDataKinds.StructuredPostal.COUNTRY, adr.getCountry())
                    .withValue(CommonDataKinds.StructuredPostal.TYPE, androidType(adr, HOME_WORK_TYPES,
                            HOME_WORK_VCARD_TYPES, CommonDataKinds.StructuredPostal.TYPE_OTHER))
                    .build());
        }
        Organization org = mCard.getOrganization();
        Title title = mCard.getTitles().isEmpty() ? null : mCard.getTitles().get(0);
        if (org != null || title != null) {
            List<String> units = org == null ? new ArrayList<>() : org.getValues();
            ops.add(row(rawContact, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Organization.COMPANY, units.size() > 0 ? units.get(0) : null)
                    .withValue(CommonDataKinds.Organization.DEPARTMENT, units.size() > 1 ? units.get(1) : null)
                    .withValue(CommonDataKinds.Organization.TITLE, title == null ? null : title.getValue())
                    .build());
        }
        for (Note note : mCard.getNotes()) {
            ops.add(row(rawContact, CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Note.NOTE, note.getValue()).build());
        }
        for (Url url : mCard.getUrls()) {
            ops.add(row(rawContact, CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Website.URL, url.getValue()).build());
        }
        Birthday bday = mCard.getBirthday();
        if (bday != null && bday.getDate() != null) {
            ops.add(row(rawContact, CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY)
                    .withValue(CommonDataKinds.Event.START_DATE, DATE.format(bday.getDate()))
                    .build());
        }
        for (Photo photo : mCard.getPhotos()) {
            if (photo.getData() != null) {
                ops.add(row(rawContact, CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Photo.PHOTO, photo.getData()).build());
                break;
            }
        }
    }

    private static ContentProviderOperation.Builder row(int rawContact, String mimeType) {
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, rawContact)
                .withValue(Data.MIMETYPE, mimeType);
    }

    private static String join(List<String> parts) {
        return parts.isEmpty() ? null : String.join(" ", parts);
    }
}
