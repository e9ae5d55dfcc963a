/*
 * Shows a project's settings page: its name, address and progress, the task counters and the
 * subcontractor list. The data comes from the project_setting endpoint on every resume. Each
 * response is stored as projectJson on the host ProjectActivity and drawn by renderProject, and
 * initDatas draws a stored response first. The activity's roleId, isAdmin, isBuilding and
 * subcontractorId decide which subcontractor rows open and whether the extra settings box appears.
 * Failed requests and unreadable JSON lead to a retry dialog, while a non-zero status returns to
 * the activity's first tab.
 */
package com.alrovio.cloudpiling.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.CompanyDetailsActivity;
import com.alrovio.cloudpiling.activity.ErrorTaskActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.activity.ProjectSettingActivity;
import com.alrovio.cloudpiling.activity.ProjectSettingRangeManageActivity;
import com.alrovio.cloudpiling.activity.SelectPolenActivity;
import com.alrovio.cloudpiling.activity.SubcontractorManageActivity;
import com.alrovio.cloudpiling.adapter.ProjectAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.fragment_project_setting)
public class ProjectSettingFragment extends BaseFragment {

    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private LinearLayout settingBox;
    private TextView projectNameText;
    private TextView infoText;
    private TextView allTaskText;
    private TextView finishTaskText;
    private TextView noTaskText;
    private TextView buildingText;
    private LinearLayout errorTaskButton;
    private TextView errorTaskText;
    private LinearLayout scrapTaskButton;
    private TextView scrapTaskText;
    private RelativeLayout viewMapButton;
    private ListView subcontractorList;
    private LinearLayout settingMoreBox;
    private RelativeLayout projectSettingButton;
    private RelativeLayout subcontractorSettingButton;
    private RelativeLayout limitSettingButton;
    private ProjectAdapter adapter;

    /**
     * Rebuilt on every render in the same order as the adapter's rows, so the item click handler
     * can index it by position.
     */
    private List<Map<String, Object>> items; //承包商列表所有承包商数据
    /**
     * Raw sclist array as JSON text from the last successful render, handed to the subcontractor
     * management screen. It stays empty until a render succeeds.
     */
    private String subcontractorJson = "";

    /**
     * Sets the ListView tall enough to show every row at once, so the list itself never scrolls.
     * Example with 3 rows and paddingHeight 50: 3 × dip2px(50f) + 2 × dip2px(0.2f).
     */
    private void setListViewHeight(ListView listView, Adapter listAdapter, int paddingHeight) {
        // A height of 0 falls back to 40; the only caller here passes 50.
        if (paddingHeight == 0) paddingHeight = 40;
        int totalHeight = dip2px(paddingHeight) * listAdapter.getCount();

        // n rows are separated by n − 1 gaps of dip2px(0.2f) each; no rows, no gap.
        int totalHeightReal = totalHeight + Math.max(0, listAdapter.getCount() - 1) * dip2px(0.2f);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = totalHeightReal;
        listView.setLayoutParams(params); // 设置ListView完全显示item
    }

    /**
     * 加载项目
     */
    private void renderProject(JSONObject json) {
        try {
            if (json.getInt("status") == 0) {
                // Everything is read from data.list: project, statistics and sclist. Any missing
                // key throws, and the catch below turns that into the retry dialog.
                JSONObject project = json.getJSONObject("data").getJSONObject("list").getJSONObject("project");
                JSONObject statistics = json.getJSONObject("data").getJSONObject("list").getJSONObject("statistics");
                JSONArray subcontractor = json.getJSONObject("data").getJSONObject("list").getJSONArray("sclist");
                // Kept so the subcontractor settings button can pass the unparsed array on later.
                subcontractorJson = subcontractor.toString();
                projectNameText.setText(project.getString("name"));
                String proAddress = project.getString("address");
                // An empty address is replaced with placeholder text. For example, an empty
                // address with ratio 40 shows the placeholder followed by "  |  进度40%".
                if (proAddress.isEmpty()) proAddress = "无地址";
                infoText.setText(proAddress + "  |  进度" + statistics.getInt("ratio") + "%");
                // The counters are integers shown as text. allTaskText is later read back by the
                // map button, so it must be set here before that button is used.
                allTaskText.setText(statistics.getInt("all") + "");
                finishTaskText.setText(statistics.getInt("already") + "");
                noTaskText.setText(statistics.getInt("without") + "");
                buildingText.setText(statistics.getInt("underway") + "");
                errorTaskText.setText(statistics.getInt("abnormity") + "");
                scrapTaskText.setText(statistics.getInt("discard") + "");
                items = new ArrayList<>();
                // For roles "2" and "6", a row is clickable only when its scid matches the
                // activity's subcontractorId. Every other role gets every row clickable.
                if (((ProjectActivity) activity).roleId.equals("2") || ((ProjectActivity) activity).roleId.equals("6")) { //仅当前承包商可点击
                    for (int i = 0; i < subcontractor.length(); i++) {
                        JSONObject object = subcontractor.getJSONObject(i);
                        Map<String, Object> row = new HashMap<>();
                        row.put("status", object.getInt("status"));
                        row.put("title", object.getString("company_name"));
                        // scid is stored as a string, and the item click handler passes it on as
                        // the company id.
                        row.put("id", object.getString("scid"));
                        // The activity's subcontractorId string is compared with scid read as an
                        // int and turned back into text, so an id of "7" matches scid 7.
                        if (((ProjectActivity) activity).subcontractorId.equals(object.getInt("scid") + "")) {
                            row.put("canClick", true);
                        } else {
                            row.put("canClick", false);
                        }
                        items.add(row);
                    }

                    // A new adapter is built on each render over the fresh items list. The list
                    // height is then fixed so that every row shows inside the page instead of the
                    // list scrolling on its own.
                    adapter = new ProjectAdapter(activity, items);
                    subcontractorList.setAdapter(adapter);
                    setListViewHeight(subcontractorList, adapter, 50);
                } else {
                    // Same row building as above, except every row is marked clickable.
                    for (int i = 0; i < subcontractor.length(); i++) {
                        JSONObject object = subcontractor.getJSONObject(i);
                        Map<String, Object> row = new HashMap<>();
                        row.put("status", object.getInt("status"));
                        row.put("title", object.getString("company_name"));
                        row.put("id", object.getString("scid"));
                        row.put("canClick", true);
                        items.add(row);
                    }

                    adapter = new ProjectAdapter(activity, items);
                    subcontractorList.setAdapter(adapter);
                    setListViewHeight(subcontractorList, adapter, 50);
                }

                // The extra settings box, with project, subcontractor and limit settings, needs
                // all three: role "2", a building project and isAdmin "1".
                if (((ProjectActivity) activity).roleId.equals("2") && ((ProjectActivity) activity).isBuilding && ((ProjectActivity) activity).isAdmin.equals("1")) {
                    settingMoreBox.setVisibility(View.VISIBLE);
                } else {
                    settingMoreBox.setVisibility(View.GONE);
                }
                // The settings box only becomes visible after a successful render, so a failed
                // first load leaves it in its layout state.
                settingBox.setVisibility(View.VISIBLE);
            } else {
                // A non-zero status shows the server's message and moves the activity back to tab
                // 0 without a retry option.
                toast(json.getString("msg"));
                ((ProjectActivity) activity).selectTab(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Parse failures reuse the network-error dialog, so the user can retry the whole
            // request.
            showNetworkError();
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Sends the project id, and as scid it sends the uid stored in the "user" preferences,
        // read as an int.
        ApiClient.postSigned(activity,
                "index.php/project/index/project_setting",
                new Parameter()
                        .add("projectid", ((ProjectActivity) activity).projectId)
                        .add("scid", Preferences.getInstance().getInt(activity, "user", "uid") + ""),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject json) {
                        ((ProjectActivity) activity).projectJson = json;
                        // The response is stored on the activity before rendering, whatever its
                        // status. This lets initDatas draw it immediately the next time the
                        // fragment is set up.
                        renderProject(json);
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        showNetworkError();
                    }
                });
    }

    private void showNetworkError() {
        // Retry calls loadData again each time it is pressed, and cancel sends the activity to tab
        // 0.
        SelectDialog.show(activity, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadData();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((ProjectActivity) activity).selectTab(0);
            }
        });
    }

    @Override
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        settingBox = (LinearLayout) findViewById(R.id.box_setting);
        projectNameText = (TextView) findViewById(R.id.txt_pojName);
        infoText = (TextView) findViewById(R.id.txt_info);
        allTaskText = (TextView) findViewById(R.id.txt_allTask);
        finishTaskText = (TextView) findViewById(R.id.txt_finishTask);
        noTaskText = (TextView) findViewById(R.id.txt_noTask);
        buildingText = (TextView) findViewById(R.id.txt_building);
        errorTaskButton = (LinearLayout) findViewById(R.id.btn_errorTask);
        errorTaskText = (TextView) findViewById(R.id.txt_errorTask);
        scrapTaskButton = (LinearLayout) findViewById(R.id.btn_scrapTask);
        scrapTaskText = (TextView) findViewById(R.id.txt_scrapTask);
        viewMapButton = (RelativeLayout) findViewById(R.id.btn_view_map);
        subcontractorList = (ListView) findViewById(R.id.list_subcontractor_manager);
        settingMoreBox = (LinearLayout) findViewById(R.id.box_setting_more);
        projectSettingButton = (RelativeLayout) findViewById(R.id.btn_project_setting);
        subcontractorSettingButton = (RelativeLayout) findViewById(R.id.btn_subcontractor_setting);
        limitSettingButton = (RelativeLayout) findViewById(R.id.btn_limit_setting);
    }

    @Override
    public void initDatas() {
        // Draws the response the activity already holds so the page is filled before the onResume
        // request returns. The first time there is none, and the page waits for that request.
        if (((ProjectActivity) activity).projectJson != null) {
            renderProject(((ProjectActivity) activity).projectJson);
        }
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        // The error and scrap buttons open the same activity and differ only in the "type" extra,
        // "3" here and "4" below.
        errorTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, ErrorTaskActivity.class)
                        .putExtra("type", "3")
                        .putExtra("pojId", ((ProjectActivity) activity).projectId)
                );
            }
        });

        scrapTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, ErrorTaskActivity.class)
                        .putExtra("type", "4")
                        .putExtra("pojId", ((ProjectActivity) activity).projectId)
                );
            }
        });

        viewMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // polenNum is whatever allTaskText currently shows, so it only carries the real
                // total after a render.
                startActivity(new Intent(activity, SelectPolenActivity.class)
                        .putExtra("entryMode", 1)
                        .putExtra("polenNum", allTaskText.getText().toString())
                        .putExtra("isAdmin", ((ProjectActivity) activity).isAdmin)
                        .putExtra("roleId", ((ProjectActivity) activity).roleId)
                        .putExtra("pojId", ((ProjectActivity) activity).projectId)
                        .putExtra("isBuilding", ((ProjectActivity) activity).isBuilding)
                );
            }
        });

        subcontractorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag was set in renderProject from the user's role, and rows without it only
                // show a no-access toast.
                if ((Boolean) items.get(position).get("canClick")) {
                    startActivity(new Intent(activity, CompanyDetailsActivity.class)
                            .putExtra("pojId", ((ProjectActivity) activity).projectId)
                            .putExtra("id", items.get(position).get("id") + "")
                            .putExtra("title", items.get(position).get("title") + "")
                            .putExtra("isAdmin", ((ProjectActivity) activity).isAdmin)
                            .putExtra("roleId", ((ProjectActivity) activity).roleId)
                            .putExtra("isBuilding", ((ProjectActivity) activity).isBuilding)
                            .putExtra("subcontractorId", ((ProjectActivity) activity).subcontractorId + "")
                    );
                } else {
                    toast("无权访问");
                }
            }
        });

        projectSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, ProjectSettingActivity.class)
                        .putExtra("pojName", ((ProjectActivity) activity).projectName)
                        .putExtra("pojId", ((ProjectActivity) activity).projectId)
                );
            }
        });

        subcontractorSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // strScList is the raw sclist text saved during the last render, or an empty
                // string if none has succeeded.
                startActivity(new Intent(activity, SubcontractorManageActivity.class)
                        .putExtra("pojName", ((ProjectActivity) activity).projectName)
                        .putExtra("pojId", ((ProjectActivity) activity).projectId)
                        .putExtra("subcontractorId", ((ProjectActivity) activity).subcontractorId)
                        .putExtra("strScList", subcontractorJson)
                );
            }
        });

        limitSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the base framework's jump with a DataBundle instead of an Intent, and
                // passes only the project id.
                jump(ProjectSettingRangeManageActivity.class, new DataBundle().put("pojId", ((ProjectActivity) activity).projectId));
            }
        });

    }

    @Override
    public void onResume() {
        // Reloads on every resume, so returning from any of the screens opened here refreshes the
        // counters and the list.
        loadData();
        super.onResume();
    }
}
