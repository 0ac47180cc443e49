/*
 * Scans for a QR code. Once the camera permission is held, it opens the camera and feeds each
 * preview frame to a ZXing QRCodeReader. At the first frame that decodes, it releases the camera,
 * returns the text as RESULT_OK and finishes. Permission is rechecked on every resume, and a
 * refusal shows a dialog whose button closes the screen. The camera is held only between resume
 * and pause.
 */
package com.letv.zxing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.letv.euitransfer.R;
import com.letv.euitransfer.receive.util.LogUtils;
import com.letv.zxing.lebottomsheet.PermissionRequestDialog;
import com.letv.zxing.utils.PermissionUtil;

import java.io.IOException;
import java.util.List;

/**
 * Camera scanner: reads the first QR code in the preview and hands its text back in the extra
 * "result". Extras: "title_hit" (hint over the preview), "btn_label" (help link text),
 * "to_package"/"to_class" (the screen the help link opens).
 */
public class QRcodeActivity extends Activity implements Camera.PreviewCallback {
    private static final String TAG = "QRcodeActivity";
    private static final int CAMERA_REQ_CODE = 1;

    private SurfaceView mPreview;
    private Camera mCamera;
    private PermissionRequestDialog mDialog;
    /**
     * One reader serves all frames and is reset after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_layout);
        mPreview = (SurfaceView) findViewById(R.id.qr_preview);
        final Intent intent = getIntent();
        ((TextView) findViewById(R.id.qr_title)).setText(intent.getStringExtra("title_hit"));
        TextView help = (TextView) findViewById(R.id.qr_help);
        help.setText(intent.getStringExtra("btn_label"));
        // The extras are read at click time, from the intent that started this screen.
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent().setClassName(intent.getStringExtra("to_package"),
                        intent.getStringExtra("to_class")));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on each resume, so permissions granted in settings take effect when the user
        // returns.
        List<String> permissions = PermissionUtil.getNeedRequestPermissions(this);
        if (permissions.isEmpty()) {
            // Nothing is missing any more, so the refusal dialog is dismissed before the camera
            // opens.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.disappear();
            }
            openCamera();
        } else if (mDialog == null || !mDialog.isShowing()) {
            // Skipped while the refusal dialog shows, so returning to it does not prompt again.
            requestPermissions(permissions.toArray(new String[0]), CAMERA_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
            return;
        }
        // 相机权限被拒绝: 去设置或退出
        try {
            // Lists the permissions still missing, and its button ends the screen; if their info
            // cannot be looked up, the screen ends at once.
            mDialog = new PermissionRequestDialog(this, PermissionUtil.getPermissionInfos(this,
                    PermissionUtil.getNeedRequestPermissions(this)), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.disappear();
                    finish();
                }
            });
            mDialog.appear();
        } catch (PackageManager.NameNotFoundException e) {
            finish();
        }
    }

    private void openCamera() {
        // Both onResume and the permission result can call this; a second call while the camera is
        // open does nothing.
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Any failure to open the camera or start the preview ends the screen without a
            // result.
            LogUtils.e(TAG, "open camera: " + e);
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Reads the luminance plane at the start of the frame, at full size, with no crop or
        // mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Released before finishing, so later frames stop arriving and no second result is
            // set.
            releaseCamera();
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
        } catch (ReaderException e) {
            // 这一帧里没有二维码, 继续扫描
        } finally {
            mReader.reset();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is cleared first so that no frame reaches this activity while the
            // camera stops.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
