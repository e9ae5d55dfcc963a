/*
 * Stand-in for the activity base class of the kongzue BaseFramework library, which no registry
 * serves. It sets the @Level layout, reads @Toggle as the dark status-bar theme, hands the jump's
 * DataBundle from BundleRegistry to the subclass, and offers toast, log, permission,
 * settings-page, screen-size and animation helpers.
 */
package com.kongzue.baseframework;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.meta.Toggle;
import com.kongzue.baseframework.util.ActivityStack;
import com.kongzue.baseframework.util.BundleRegistry;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseframework.util.OnPermissionResponseListener;

public abstract class BaseActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 0x4B5A;

    // The activity itself, passed on wherever a Context is needed.
    public BaseActivity me;
    // True from onCreate until onDestroy.
    public boolean isActive;

    private OnPermissionResponseListener permissionListener;

    public abstract void initViews();

    public abstract void initDatas(DataBundle parameter);

    public abstract void setEvents();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        isActive = true;
        ActivityStack.getInstance().push(this);

        Toggle darkStatusBar = getClass().getAnnotation(Toggle.class);
        if (darkStatusBar != null && darkStatusBar.enabled()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        Level layout = getClass().getAnnotation(Level.class);
        if (layout != null && layout.level() != -1) {
            setContentView(layout.level());
        }

        // The bundle is taken once, so a later start without a jump gets an empty one.
        DataBundle parameter = BundleRegistry.getInstance().get(getClass().getName());
        BundleRegistry.getInstance().put(getClass().getName(), null);

        initViews();
        initDatas(parameter == null ? new DataBundle() : parameter);
        setEvents();
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        ActivityStack.getInstance().remove(this);
        super.onDestroy();
    }

    public void close() {
        finish();
    }

    public void toast(Object msg) {
        Toast.makeText(this, String.valueOf(msg), Toast.LENGTH_SHORT).show();
    }

    public void log(Object msg) {
        Log.d(">>>", String.valueOf(msg));
    }

    /**
     * True for null, an empty or blank string, and the text "null".
     */
    public boolean isNull(String s) {
        return s == null || s.trim().isEmpty() || "null".equals(s);
    }

    /**
     * True only when every permission is already granted.
     */
    public boolean checkPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermission(String[] permissions, OnPermissionResponseListener listener) {
        permissionListener = listener;
        ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * The listener hears the grant only when every permission was granted; a refusal of any of
     * them, or an interrupted request (no results), counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || permissionListener == null) {
            return;
        }
        OnPermissionResponseListener listener = permissionListener;
        permissionListener = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            listener.onSuccess(permissions);
        } else {
            listener.onFail();
        }
    }

    /**
     * Opens this app's page in the system settings.
     */
    public void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    public int getDisplayWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getDisplayHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Animates the named float property of the view (for example "X") to the value in 300 ms.
     */
    public void moveAnimation(View view, String property, float value) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, value);
        animator.setDuration(300);
        animator.start();
    }
}
