/*
 * A screen that loads no data and whose only control, the back button, closes it.
 */
package com.alrovio.cloudpiling.activity;

import android.view.View;
import android.widget.ImageView;

import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;

/**
 * Test entry of the register page, shown only in client mode.
 */
@Level(level = R.layout.activity_test)
public class TestActivity extends BaseActivity {
    private ImageView backButton;

    @Override
    public void initViews() {
        // initViews runs before setEvents, so the button is bound by the time its listener is set.
        backButton = (ImageView) findViewById(R.id.btn_back);
    }

    @Override
    public void initDatas(DataBundle savedInstanceState) {
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
