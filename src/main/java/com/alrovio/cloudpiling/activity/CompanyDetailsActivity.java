/*
 * Shows a settings menu for one company within a project, using the title extra as the screen
 * title. The menu always has the work-statistics and project-members entries. When the roleId
 * extra is exactly "2", it also has the driver-management and pile-machine-management entries. A
 * click maps the list position straight to a target activity and passes along pojId and
 * isBuilding. The first two entries send the company id as scid, while the last two send the
 * stored user uid as scid.
 */
package com.alrovio.cloudpiling.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.basicplugin.util.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Level(level = R.layout.activity_company_details)
public class CompanyDetailsActivity extends BaseActivity {
    private LinearLayout bodyLayout;

    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;

    private ListView settingList;

    private List<Map<String, Object>> menuItems;
    private SimpleAdapter menuAdapter;

    private String companyId;
    private String projectId;
    private String title;
    private String isAdmin;
    private String roleId;
    private String subcontractorId;
    private boolean isBuilding;

    @Override
    public void initViews() {
        bodyLayout = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        moreButton = findViewById(R.id.btn_more);

        settingList = findViewById(R.id.list_setting);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        projectId = getIntent().getStringExtra("pojId");
        companyId = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
        roleId = getIntent().getStringExtra("roleId");
        isAdmin = getIntent().getStringExtra("isAdmin");
        // Defaults to false when the caller does not supply it, and is only forwarded to the next
        // screens.
        isBuilding = getIntent().getBooleanExtra("isBuilding", false);
        subcontractorId = getIntent().getStringExtra("subcontractorId");

        titleText.setText(title);
        log(">>>compId=" + companyId + "\ncompTitle=" + title);

        menuItems = new ArrayList<>();
        Map<String, Object> map = new HashMap<>();
        map.put("ico", R.mipmap.img_statistics);
        map.put("title", "工作统计");
        menuItems.add(map);
        map = new HashMap<>();
        map.put("ico", R.mipmap.ico_group_bice);
        map.put("title", "项目成员");
        menuItems.add(map);

        // Only this role adds the third and fourth rows, and that is why positions 2 and 3 can be
        // clicked only in that case.
        if (roleId.equals("2")) {
            map = new HashMap<>();
            map.put("ico", R.mipmap.ico_group_bice);
            map.put("title", "机手管理");
            menuItems.add(map);

            map = new HashMap<>();
            map.put("ico", R.mipmap.ico_device);
            map.put("title", "项目桩机管理");
            menuItems.add(map);
        }

        // The "title" and "ico" keys pair in order with txt_name and img_ico. The ico value is a
        // drawable resource id, which SimpleAdapter sets on the ImageView.
        menuAdapter = new SimpleAdapter(
                me,
                menuItems,
                R.layout.item_setting,
                new String[]{"title", "ico"},
                new int[]{R.id.txt_name, R.id.img_ico}
        );
        settingList.setAdapter(menuAdapter);
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions depend on the order in which menuItems was filled in initDatas.
                // Reordering or inserting a row there changes which activity each row opens.
                switch (position) {
                    case 0:
                        startActivity(new Intent(me, WorkDetailsActivity.class)
                                .putExtra("pojId", projectId)
                                .putExtra("isBuilding", isBuilding)
                                .putExtra("scid", companyId)
                        );
                        break;
                    case 1:
                        startActivity(new Intent(me, MemberDetailsActivity.class)
                                .putExtra("pojId", projectId)
                                .putExtra("roleId", roleId)
                                .putExtra("isBuilding", isBuilding)
                                .putExtra("scid", companyId)
                        );
                        break;
                    case 2:
                        startActivity(new Intent(me, DriverManageActivity.class)
                                .putExtra("pojId", projectId)
                                .putExtra("isBuilding", isBuilding)
                                .putExtra("scid", "" + Preferences.getInstance().getInt(me, "user", "uid"))
                        );
                        break;
                    case 3:
                        // Reuses the same uid-based scid as the driver screen, not the company id
                        // that positions 0 and 1 pass.
                        startActivity(new Intent(me, DeviceManageActivity.class)
                                .putExtra("pojId", projectId)
                                .putExtra("isBuilding", isBuilding)
                                .putExtra("scid", "" + Preferences.getInstance().getInt(me, "user", "uid"))
                        );
                        break;
                }
            }
        });
    }
}
