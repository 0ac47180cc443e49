/*
 * Fills fresh fake stores with two contacts, two messages, one call and three pictures in two
 * folders, sets a low battery, then watches the selected count label of DataSelectActivity as rows
 * are toggled. The picture row's started intent is used to build PickDataActivity separately,
 * where both folders are tapped to drop their pictures, and the first screen is then brought back
 * through restart, after which its label must reflect the drop. All waits use idleUntil on the
 * label text, because the app's worker threads post their counts to the main looper.
 */
package com.letv.euitransfer.flash;

import static com.letv.euitransfer.Phone.idleUntil;
import static com.letv.euitransfer.Phone.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.letv.euitransfer.Phone;
import com.letv.euitransfer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The sender's choice screen over the phone's stores: counts, the picture picker, the selected size and the send button. */
@RunWith(RobolectricTestRunner.class)
public class DataSelectTest {

    @Test
    public void countsAndChoicesMakeTheSelectedSize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the stores are filled and the screen is built, so every
        // store can be counted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Phone.newPhone();
        Phone.addContact("张三", "13800000000");
        Phone.addContact("John Smith", "555 0100");
        insert(Uri.parse("content://sms/inbox"), "address", "10086", "body", "hi", "date", 1, "read", 1);
        insert(Uri.parse("content://sms/sent"), "address", "10010", "body", "ok", "date", 2, "read", 1);
        insert(CallLog.Calls.CONTENT_URI, "number", "10086", "date", 1, "duration", 5, "type", 1);
        // Each entry is a bucket id, a folder name and a file name; the first two pictures share
        // bucket 1, which gives the picker two folders.
        for (String picture : new String[] {"1/DCIM/a.jpg", "1/DCIM/b.jpg", "2/Pic/c.jpg"}) {
            String[] parts = picture.split("/");
            insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", "/sd/" + parts[1] + "/" + parts[2],
                    "bucket_id", parts[0], "bucket_display_name", parts[1]);
        }
        // A sticky battery broadcast at level 5 of scale 100 is what the screen reads when it
        // starts; the battery label must then show the low battery text.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));

        ActivityController<DataSelectActivity> controller = Robolectric.buildActivity(DataSelectActivity.class).setup();
        DataSelectActivity screen = controller.get();
        TextView selected = screen.findViewById(R.id.select_size_label);
        View send = screen.findViewById(R.id.button);
        // 8 is 2 contacts plus 2 messages plus 1 call plus 3 pictures, all selected at first.
        idleUntil(() -> selected.getText().toString().equals(selectedText(8)));
        assertEquals("2", count(screen, R.string.contacts_label));
        assertEquals("1", count(screen, R.string.calls_label));
        assertEquals("2", count(screen, R.string.msg_label));
        assertEquals("3/3", count(screen, R.string.img_label));
        assertTrue(send.isEnabled());
        assertEquals(app.getString(R.string.le_barrety_toast),
                ((TextView) screen.findViewById(R.id.battery_label)).getText().toString());

        // The picture row opens the picker on the phone's folders; both are dropped.
        row(screen, R.string.img_label).performClick();
        // The chooser is paused and stopped as if the picker covered it, so the restart later goes
        // through the normal restart, start and resume order.
        controller.pause().stop();
        // Robolectric does not launch started activities, so the picker is built from the intent
        // the picture row started.
        PickDataActivity picker = Robolectric.buildActivity(PickDataActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ListView folders = picker.findViewById(R.id.fragment_listview);
        // Two folders, one for bucket 1 and one for bucket 2.
        idleUntil(() -> folders.getAdapter().getCount() == 2);
        // populateItems makes the list create its item views, so performItemClick has rows to
        // click.
        shadowOf(folders).populateItems();
        shadowOf(folders).performItemClick(0);
        shadowOf(folders).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        picker.onBackPressed();
        controller.restart().start().resume();
        // 5 is the earlier 8 minus the 3 dropped pictures.
        idleUntil(() -> selected.getText().toString().equals(selectedText(5)));
        assertEquals("0/3", count(screen, R.string.img_label));

        // Nothing chosen: the send button stays off.
        int[] names = {R.string.contacts_label, R.string.msg_label, R.string.calls_label};
        // Expected totals after each tap: 5 minus 2 contacts gives 3, minus 2 messages gives 1,
        // minus 1 call gives 0.
        int[] left = {3, 1, 0};
        for (int i = 0; i < names.length; i++) {
            row(screen, names[i]).performClick();
            // The text is copied into a local on each pass because the lambda can only capture
            // effectively final values, which i is not.
            String text = selectedText(left[i]);
            idleUntil(() -> selected.getText().toString().equals(text));
        }
        assertFalse(send.isEnabled());
    }

    private static String selectedText(int n) {
        return RuntimeEnvironment.getApplication().getResources().getQuantityString(R.plurals.selected_data, n, n);
    }

    private static String count(DataSelectActivity screen, int name) {
        return ((TextView) row(screen, name).findViewById(R.id.data_item_count)).getText().toString();
    }

    private static View row(DataSelectActivity screen, int name) {
        // The screen's row container is read straight from its field.
        ViewGroup rows = screen.itemGroupView;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.data_item_name);
            // Rows are matched by their visible label, so the test follows the label strings and
            // not the row order.
            if (label.getText().toString().equals(screen.getString(name))) {
                return rows.getChildAt(i);
            }
        }
        // A label with no matching row fails with that label as the message.
        throw new AssertionError(screen.getString(name));
    }
}
