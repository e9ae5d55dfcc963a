/*
 * Scans a QR code with the back camera, stores the first non-empty decoded text in AppState.token
 * and closes the screen. initDatas checks the camera permission and either starts scanning at once
 * or first shows a PermissionDialog whose buttons request the permission or leave. The
 * permissionGranted flag is shared state: startScanning runs only after it is set, and onPause and
 * onResume stop or restart the camera only while it is true.
 */
package com.alrovio.cloudpiling.activity;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseframework.util.OnPermissionResponseListener;
import com.kongzue.basicplugin.dialog.PermissionDialog;

@Level(level = R.layout.activity_qrcode)
public class QRCodeActivity extends BaseActivity {

    private LinearLayout bodyBox, statusBar;
    private ImageView backButton, moreButton;
    private TextView titleText;

    /**
     * Kept as a field so the dialog's positive listener can pass the same array to
     * requestPermission.
     */
    private String permissions[];

    private QRCodeReaderView readerView;

    private Bundle savedState;

    private PermissionDialog permissionDialog;

    /**
     * Stays false until the permission is confirmed, so the lifecycle methods never touch a camera
     * that startScanning has not opened.
     */
    private boolean permissionGranted = false;

    @Override
    public void initViews() {
        bodyBox = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        moreButton = findViewById(R.id.btn_more);
        readerView = findViewById(R.id.qrdeCoderView);
    }

    @Override
    public void initDatas(DataBundle parameter) {
        // Camera is the only permission requested. When checkPermissions(permissions) is false,
        // the explanation dialog is shown before any request is made.
        permissions = new String[]{"android.permission.CAMERA"};
        if (!checkPermissions(permissions)) {
            permissionDialog = new PermissionDialog(me, 2);
            // The listener given to setNegativeListener closes the screen, and the one given to
            // setPositiveListener requests the permission.
            permissionDialog.setNegativeListener((View view) -> {
                finish();
            });
            permissionDialog.setPositiveListener((View view) -> {
                requestPermission(permissions, new OnPermissionResponseListener() {
                    @Override
                    public void onFail() {
                        // On refusal the user is pointed to the system settings, then
                        // startAppSettings is called.
                        Toast.makeText(me, "授权失败，请进入设置手动开启权限", Toast.LENGTH_LONG).show();
                        startAppSettings();
                    }

                    @Override
                    public void onSuccess(String[] grantedPermissions) {
                        permissionGranted = true;
                        toast("授权成功");
                        if (permissionDialog != null) {
                            permissionDialog.dismiss();
                        }
                        permissionGranted = true;
                        startScanning();
                    }
                });
            });
            // The dialog is built only after both listeners are attached.
            permissionDialog.build();
        } else {
            permissionGranted = true;
            startScanning();
        }
    }

    /**
     * Enables decoding and the torch and registers the listener before readerView.startCamera, the
     * same call onResume repeats.
     */
    private void startScanning() {
        readerView.setQRDecodingEnabled(true);
        // The torch is switched on every time scanning starts.
        readerView.setTorchEnabled(true);
        readerView.setBackCamera();
        readerView.setOnQRCodeReadListener(new QRCodeReaderView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(String text, PointF[] points) {
                // Empty decodes are ignored; the first non-empty text replaces any previous
                // AppState.token before the screen finishes.
                if (!text.isEmpty()) {
                    AppState.token = text;
                    finish();
                }
            }
        });
        readerView.startCamera();
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(view -> finish());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before the permission is granted, startScanning has not run, so there is no camera to
        // stop.
        if (permissionGranted) {
            readerView.stopCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the onFail path the flag stays false, so returning from the settings page does not
        // start the camera.
        if (permissionGranted) {
            readerView.startCamera();
        }
    }
}
