/*
 * Shows the about screen: it binds the title-bar views, writes a fixed version label into
 * versionText, closes on back, and opens the service terms in WebActivity.
 */
package com.alrovio.cloudpiling.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;

@Level(level = R.layout.activity_setting_about)
public class SettingAboutActivity extends BaseActivity {

    /**
     * View绑定
     */
    private LinearLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;

    private TextView versionText;
    private TextView licenseButton;

    @Override
    public void initViews() {
        boxBody = this.findViewById(R.id.box_body);
        statusBar = this.findViewById(R.id.sys_statusBar);
        backButton = this.findViewById(R.id.btn_back);
        titleText = this.findViewById(R.id.txt_title);
        moreButton = this.findViewById(R.id.btn_more);

        versionText = this.findViewById(R.id.txt_version);
        licenseButton = this.findViewById(R.id.btn_license);
    }

    @Override
    public void initDatas(DataBundle dataBundle) {
        // The label is a literal in code, so it must be edited by hand when the app version
        // changes.
        versionText.setText("版本号 v3.0.0(19071703)");
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        licenseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WebActivity receives the page title as "title" and the full terms URL, built on
                // API_BASE_URL, as "url".
                startActivity(new Intent(me,WebActivity.class).putExtra("title","服务条款").putExtra("url", CPApplication.API_BASE_URL +"index.php/index/publics/terms.html"));
            }
        });
    }
}
