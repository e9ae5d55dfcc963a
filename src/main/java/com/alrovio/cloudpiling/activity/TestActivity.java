package com.alrovio.cloudpiling.activity;

import android.view.View;
import android.widget.ImageView;

import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;

/**
 * Test entry of the register page, shown only in client mode.
 */
@Level(level = R.layout.activity_test)
public class TestActivity extends BaseActivity {
    private ImageView backButton;

    @Override
    public void O000000o() {
        backButton = (ImageView) findViewById(R.id.btn_back);
    }

    @Override
    public void O000000o(com.kongzue.baseframework.util.DataBundle savedInstanceState) {
    }

    @Override
    public void O00000Oo() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
