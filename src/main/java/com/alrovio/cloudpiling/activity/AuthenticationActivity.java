/*
 * Acts as a consent screen through which another app, started for a result, gets this app's stored
 * login token and uid. initDatas first requires a stored token and a non-zero uid. It then
 * requires the calling package to equal the pkgName extra and the key extra to equal
 * StringEncoder.encode(StringEncoder.hash(pkgName)). Failing either check returns RESULT_CANCELED
 * and finishes at once. Otherwise the user decides: cancel returns RESULT_CANCELED, and allow
 * returns RESULT_OK carrying the token and uid.
 */
package com.alrovio.cloudpiling.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrovio.cloudpiling.api.StringEncoder;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.meta.Toggle;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.basicplugin.util.Preferences;

@Toggle(enabled = true)
@Level(level = R.layout.activity_authentication)
public class AuthenticationActivity extends BaseActivity {
    private ImageView cancelButton;
    private TextView allowButton;
    private ImageView iconImage;
    private TextView infoText;

    /**
     * initDatas writes into iconImage and infoText, so these lookups have to be done before it
     * runs.
     */
    @Override
    public void initViews() {
        cancelButton = findViewById(R.id.btn_cancel);
        iconImage = findViewById(R.id.img_icon);
        infoText = findViewById(R.id.txt_info);
        allowButton = findViewById(R.id.btn_allow);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String key = extras.getString("key");
        String pkgName = extras.getString("pkgName");

        String token = Preferences.getInstance().getString(me, "user", "token");
        int uid = Preferences.getInstance().getInt(me, "user", "uid");
        // A uid of 0 counts as not logged in, even when a token string is stored.
        if (isNull(token) || uid == 0) {
            // the Object cast selects the toast overload
            toast("请先登录！");
            setResult(RESULT_CANCELED, new Intent("com.alrovio.cloudpiling.activity.AuthenticationActivity", Uri.parse("content://result_uri")));
            finish();
            return;
        }

        // the caller must be the named package, and its key must match the encoded hash of its package name
        String callingPackage = getCallingPackage();
        // getCallingPackage is null when the activity was not started for a result, so a plain
        // startActivity launch is always refused here.
        if (callingPackage == null || !callingPackage.equals(pkgName)
                || !key.equals(StringEncoder.encode(StringEncoder.hash(pkgName)))) {
            setResult(RESULT_CANCELED, new Intent("com.alrovio.cloudpiling.activity.AuthenticationActivity", Uri.parse("content://result_uri")));
            finish();
            return;
        }

        // Only this package gets a custom icon and prompt; any other accepted caller sees the
        // layout's default icon and text.
        if (pkgName.equals("com.alrovio.cpbasestationsetting")) {
            iconImage.setImageResource(R.mipmap.ic_jzzsz);
            infoText.setText("是否允许“基准站设置”使用您的用户信息？");
        }
    }

    @Override
    public void setEvents() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.alrovio.cloudpiling.activity.AuthenticationActivity", Uri.parse("content://result_uri"));
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.alrovio.cloudpiling.activity.AuthenticationActivity", Uri.parse("content://result_uri"));
                // The token and uid are read again from Preferences at click time rather than
                // taken from the values checked in initDatas.
                intent.putExtra("token", Preferences.getInstance().getString(me, "user", "token"));
                intent.putExtra("uid", Preferences.getInstance().getInt(me, "user", "uid"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
