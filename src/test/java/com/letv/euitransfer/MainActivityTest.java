/*
 * Drives MainActivity through its storage permission step in two separate launches. In one, both
 * storage permissions are refused and the dialog that follows must close the screen with
 * RESULT_CANCELED through its cancel button. In the other, the permissions are granted before
 * creation, so the send logo is clickable and starts DataSelectActivity.
 */
package com.letv.euitransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.letv.euitransfer.flash.DataSelectActivity;
import com.letv.shared.widget.LeNeverPermissionRequestDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The main screen as users meet it: the storage permission, then the send logo. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String[] SD = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void deniedStorageShowsTheDialogWhoseCancelClosesTheScreen() {
        // No permission is granted in this test, so creation asks for storage.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only the first requested permission is checked, so the request must list read storage
        // first.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal is delivered directly with request code 16 and both entries denied, as the
        // system would after the user said no.
        main.onRequestPermissionsResult(16, SD, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        LeNeverPermissionRequestDialog dialog = (LeNeverPermissionRequestDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The cancel button is looked up by the shared library's id inside the dialog's own view.
        dialog.findViewById(com.letv.shared.R.id.btn_cancel_permission).performClick();
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    @Test
    public void grantedStorageLetsTheSendLogoOpenDataSelection() {
        // Granting before setup means the screen finds storage already held at creation, so no
        // dialog is in the way of the logo.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(SD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View send = main.findViewById(R.id.send_logo);
        assertTrue(send.isClickable());

        send.performClick();
        // Two seconds of main looper time pass, so a start posted with a delay after the click has
        // already happened when the next intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DataSelectActivity.class.getName(), next.getComponent().getClassName());
    }
}
