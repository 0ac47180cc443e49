/*
 * Checks contact backup and restore against FakeContactsProvider. Rows are written with addContact
 * and row and snapshotted with dump. ContactHelper.backupContacts exports them to a vCard file,
 * and ContactImporter reads it back through importFile. The first test requires a fresh, empty
 * provider to end up with exactly the starting rows, ids included, and requires an empty address
 * book to write no file. The second requires a vCard 3.0 file to be imported and a 4.0 file to be
 * refused without changing stored data.
 */
package com.letv.euitransfer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.letv.euitransfer.flash.utils.Constants;
import com.letv.euitransfer.flash.utils.ContactHelper;
import com.letv.euitransfer.receive.imports.ContactImporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Contacts out through ContactHelper's contacts.vcf (vCard 2.1) and in again through ContactImporter. */
@RunWith(RobolectricTestRunner.class)
public class ContactsVCardTest {
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers a fresh fake provider under the contacts authority before each test, so every
        // test starts with no rows.
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        Robolectric.buildContentProvider(FakeContactsProvider.class).create(ContactsContract.AUTHORITY);
    }

    @Test
    public void backupIsImportedIntoAnotherPhone() throws Exception {
        File vcf = new File(Environment.getExternalStorageDirectory() + Constants.CACHE_FILEPATH, Constants.VCF_NAME);
        // No contacts: success, and no file.
        assertTrue(ContactHelper.backupContacts(context));
        assertFalse(vcf.exists());

        // Values fill data1 onward: display, given and family name, then the phone's number and
        // type.
        addContact(row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "张三", "三", "张"),
                row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "13800000000", CommonDataKinds.Phone.TYPE_MOBILE));
        // One row each of name, phone, email, postal, organization, note, website, birthday and
        // photo, plus a second phone; the nulls are the postal formatted address and label and the
        // organization type and label.
        addContact(row(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Dr. John Q Smith Jr.", "John", "Smith",
                        "Dr.", "Q", "Jr."),
                row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 555 0100", CommonDataKinds.Phone.TYPE_FAX_WORK),
                row(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555 0101", CommonDataKinds.Phone.TYPE_OTHER),
                row(CommonDataKinds.Email.CONTENT_ITEM_TYPE, "john@example.com", CommonDataKinds.Email.TYPE_WORK),
                row(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, null, CommonDataKinds.StructuredPostal.TYPE_HOME,
                        null, "1 Main St", "PO 9", "Chaoyang", "北京", "BJ", "100000", "CN"),
                row(CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "Acme", null, null, "Engineer", "R&D"),
                row(CommonDataKinds.Note.CONTENT_ITEM_TYPE, "first line\nsecond line"),
                row(CommonDataKinds.Website.CONTENT_ITEM_TYPE, "http://example.com/"),
                row(CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1990-01-02", CommonDataKinds.Event.TYPE_BIRTHDAY),
                ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                        .withValue(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Photo.PHOTO, new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}));
        // Snapshot taken before export; the import must reproduce it exactly.
        String sent = dump();

        assertTrue(ContactHelper.backupContacts(context));
        String text = new String(Files.readAllBytes(vcf.toPath()), UTF_8);
        // The file must be vCard 2.1, with CRLF line ends.
        assertTrue(text, text.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\n"));
        // The first contact's name is written quoted-printable in UTF-8, with the family name
        // field before the given name as in the vCard N property.
        assertTrue(text, text.contains("\r\nN;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=E5=BC=A0;=E4=B8=89\r\n"));

        // The receiving phone's provider starts empty.
        Robolectric.buildContentProvider(FakeContactsProvider.class).create(ContactsContract.AUTHORITY);
        // Collects each callback as type_message, in call order.
        List<String> progress = new ArrayList<>();
        assertTrue(importFile(vcf, progress));
        // Exactly two callbacks, one per contact, with these values in this order.
        assertEquals(Arrays.asList("contact_1", "contact_2"), progress);
        // The comparison includes contact_id; both providers number rows from 1, so the contacts
        // must be inserted in the order they were exported.
        assertEquals(sent, dump());
    }

    @Test
    public void vCard30IsReadThroughTheFallbackAnd40IsRefused() throws Exception {
        // A hand-written 3.0 card with comma-separated TYPE parameters.
        File vcf = new File(context.getCacheDir(), "v30.vcf");
        Files.write(vcf.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;;\r\nFN:Jane Doe\r\n"
                + "TEL;TYPE=CELL,VOICE:555-0100\r\nEMAIL;TYPE=INTERNET,WORK:jane@example.com\r\nEND:VCARD\r\n")
                .getBytes(UTF_8));
        assertTrue(importFile(vcf, new ArrayList<>()));
        String imported = dump();
        // Dump rows start with contact_id, so the checks match from the mimetype onward.
        assertTrue(imported, imported.contains(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "|Jane Doe|Jane|Doe|"));
        // Type 2 is Phone.TYPE_MOBILE, taken from CELL.
        assertTrue(imported, imported.contains(CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "|555-0100|2|"));
        // Type 2 is Email.TYPE_WORK, taken from WORK.
        assertTrue(imported, imported.contains(CommonDataKinds.Email.CONTENT_ITEM_TYPE + "|jane@example.com|2|"));

        Files.write(vcf.toPath(), "BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Max\r\nEND:VCARD\r\n".getBytes(UTF_8));
        assertFalse(importFile(vcf, new ArrayList<>()));
        // The refusal must leave the provider as it was: the 3.0 rows stay and nothing from the
        // 4.0 card is added.
        assertEquals(imported, dump());
    }

    private boolean importFile(File vcf, List<String> progress) {
        ContactImporter importer = new ContactImporter();
        // Joins both arguments so that tests compare plain strings.
        importer.setCallBack((type, message) -> progress.add(type + "_" + message));
        importer.init(context, vcf.getPath());
        return importer.importFile();
    }

    private void addContact(ContentProviderOperation.Builder... rows) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // The raw contact goes first because every row() refers to batch result 0 for its
        // raw_contact_id.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
        for (ContentProviderOperation.Builder row : rows) {
            ops.add(row.build());
        }
        resolver.applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** A data row of the raw contact at index 0 of the batch, with data1, data2, ... in order. */
    private static ContentProviderOperation.Builder row(String mimeType, Object... values) {
        ContentProviderOperation.Builder row = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mimeType);
        for (int i = 0; i < values.length; i++) {
            // Columns are named data1 upward, so callers pass values in column order, using null
            // to skip a column.
            row.withValue("data" + (i + 1), values[i]);
        }
        return row;
    }

    /** Every data row as "contact_id|mimetype|data1|...|data15", in a fixed order. */
    private String dump() {
        String[] columns = new String[17];
        columns[0] = Data.CONTACT_ID;
        columns[1] = Data.MIMETYPE;
        for (int i = 1; i <= 15; i++) {
            columns[i + 1] = "data" + i;
        }
        StringBuilder out = new StringBuilder();
        // Sorted so the dump does not depend on insert order; one contact's two phones are ordered
        // by number.
        try (Cursor c = resolver.query(Data.CONTENT_URI, columns, null, null, "contact_id, mimetype, data1")) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    // Blob cells, such as the photo, print as byte lists, so photos compare by
                    // content.
                    out.append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? Arrays.toString(c.getBlob(i)) : c.getString(i))
                            .append('|');
                }
                out.append('\n');
            }
        }
        return out.toString();
    }
}
