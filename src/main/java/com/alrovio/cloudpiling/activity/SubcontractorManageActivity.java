/*
 * Shows a project's subcontractors, parsed from a JSON string extra into ItemInfo rows, and opens
 * AddCompanyActivity to invite another. initViews binds the views, initDatas registers this screen
 * in AppState, reads the project id and fills the list before the adapter is set, and setEvents
 * wires the back and add buttons. The static AppState reference is set in initDatas and cleared in
 * onDestroy only while it still points at this instance.
 */
package com.alrovio.cloudpiling.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.adapter.ProjectManageAdapter;
import com.alrovio.cloudpiling.model.ItemInfo;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the subcontractors of a project from the strScList extra (the sclist array of
 * project_setting) and invites new ones through AddCompanyActivity. There is no endpoint to remove
 * one, so rows get no delete icon.
 */
@Level(level = R.layout.activity_subcontractor_manage)
public class SubcontractorManageActivity extends BaseActivity {
    private ImageView backButton;
    private TextView titleText;
    private ListView subcontractorList;
    private LinearLayout addButton;

    /**
     * Read from the pojId extra, null when the intent lacks it, and passed on unchanged to
     * AddCompanyActivity.
     */
    public String projectId = "";
    /**
     * Filled once in initDatas and handed to the adapter; nothing adds rows afterwards.
     */
    private List<ItemInfo> subcontractors = new ArrayList<>();

    @Override
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        subcontractorList = (ListView) findViewById(R.id.list_subcontractor);
        addButton = (LinearLayout) findViewById(R.id.btn_add);
    }

    @Override
    public void initDatas(DataBundle parameter) {
        // AddCompanyActivity finishes this screen after a successful invite.
        AppState.subcontractorManageActivity = this;
        titleText.setText("分包商管理");
        projectId = getIntent().getStringExtra("pojId");
        try {
            // A missing or malformed extra, or an object without company_name or scid, ends the
            // loop through the catch below; rows parsed before the failure stay in the list.
            JSONArray array = new JSONArray(getIntent().getStringExtra("strScList"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                subcontractors.add(new ItemInfo(object.getString("company_name"), object.getString("scid"), false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after parsing, so the adapter shows every parsed row without a later change
        // notification.
        subcontractorList.setAdapter(new ProjectManageAdapter(me, subcontractors, null));
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invite goes to the project this screen was opened for.
                startActivity(new Intent(me, AddCompanyActivity.class).putExtra("pojId", projectId));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Another instance may already have replaced the reference, and clearing it only when it
        // is still this one keeps that newer screen reachable.
        if (AppState.subcontractorManageActivity == this) {
            AppState.subcontractorManageActivity = null;
        }
        super.onDestroy();
    }
}
