/*
 * Lets the user choose one role for a project member and submit it to the server. In client mode
 * (CPApplication.MODE_CLIENT) the list is five fixed local records with the first shown as
 * selected, and no request is made. In other modes loadRoles fetches the roles from show_role and
 * preselects the one whose id equals the roleId extra. Tapping a row makes it the only selected
 * record and stores its code in selectedRoleId. The finish button posts that code with the
 * projectid and memberid extras to update_role. Network or JSON failures open a retry/cancel
 * dialog that either repeats the same request or closes the screen.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.adapter.PermissionAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.model.Record;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.activity_change_permission)
public class ChangePermissionActivity extends BaseActivity {
    private LinearLayout bodyLayout;

    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;

    private TextView tipText;
    private ListView permissionList;

    private LinearLayout finishButton;

    /**
     * Passed unchanged to every PermissionAdapter created here.
     */
    private int permissionMode = 0;
    private PermissionAdapter adapter;

    /**
     * Shared between the adapter and the item click handler; loadRoles replaces it with a fresh
     * list on each response.
     */
    private List<Record> roles;

    private String memberId;
    private String projectId;
    /**
     * Comes from the roleId extra and falls back to -1 when the extra is absent. It only decides
     * which fetched row starts out shown as selected.
     */
    private int initialRoleId;
    /**
     * -1 means nothing has been tapped yet, and submitRole refuses to send in that state. A
     * preselected row does not set this field; only a tap does.
     */
    private int selectedRoleId = -1;

    @Override
    public void initViews() {
        bodyLayout = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        moreButton = findViewById(R.id.btn_more);

        tipText = findViewById(R.id.txt_tip);
        permissionList = findViewById(R.id.list_permission);
        finishButton = findViewById(R.id.btn_finish);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        Intent intent = getIntent();
        memberId = intent.getStringExtra("memberid");
        projectId = intent.getStringExtra("projectid");
        initialRoleId = intent.getIntExtra("roleId", -1);

        // In client mode the function returns here, so loadRoles never runs and no server request
        // is made.
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
            roles = new ArrayList<>();
            roles.add(new Record("访客", "仅查看项目整体进度、计划和日志").setSelected(true));
            roles.add(new Record("项目负责人", "项目负责人可制定施工计划"));
            roles.add(new Record("总承包商", "总承包商仅可以查看项目数据"));
            roles.add(new Record("监理", "监理仅可以查看项目数据"));
            roles.add(new Record("业主", "业主仅可以查看项目数据"));

            adapter = new PermissionAdapter(me, roles, permissionMode);
            permissionList.setAdapter(adapter);
            ListViewHelper.setListViewHeight(me, permissionList, 65);
            return;
        }

        loadRoles();
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        permissionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // All flags are cleared first, so exactly one record is marked selected after a
                // tap and the adapter redraws a single checked row.
                for (Record value : roles) {
                    value.setSelected(false);
                }

                roles.get(position).setSelected(true);
                // The value sent later is the record's code, not its position in the list.
                selectedRoleId = roles.get(position).getCode();

                adapter.notifyDataSetChanged();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRole();
            }
        });
    }


    private void loadRoles() {
        ApiClient.postSigned(
                me,
                "index.php/project/publics/show_role",
                new Parameter(),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A new list is built for every response, so pressing retry after a
                        // failure does not append duplicate rows.
                        roles = new ArrayList<>();

                        try {
                            // A status of 0 is handled as success; any other status shows the
                            // server's msg and closes the screen when confirmed.
                            if (response.getInt("status") == 0) {
                                JSONArray list = response.getJSONObject("data").getJSONArray("list");
                                for (int i = 0; i < list.length(); i++) {
                                    JSONObject element = list.getJSONObject(i);
                                    Record record = new Record(element.getInt("id"),
                                            element.getString("name"),
                                            element.getString("description"));

                                    // If no fetched id matches initialRoleId (for example when it
                                    // is -1), no row starts out selected.
                                    if (initialRoleId == element.getInt("id")) {
                                        record.setSelected(true);
                                    }
                                    roles.add(record);
                                }
                                // An empty list means there is no role to choose, so the screen
                                // reports this and closes instead of showing an empty list.
                                if (list.length() == 0) {
                                    MessageDialog.show(me, "错误", "无权限可以修改", "确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                } else {
                                    adapter = new PermissionAdapter(me, roles, permissionMode);
                                    permissionList.setAdapter(adapter);
                                    ListViewHelper.setListViewHeight(me, permissionList, 65);
                                }
                            } else {
                                MessageDialog.show(me, "错误", response.getString("msg"), "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showRoleLoadError();
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        showRoleLoadError();
                    }
                }
        );
    }

    /**
     * Retry calls loadRoles again, which rebuilds roles and the adapter from the new response;
     * cancel closes the activity.
     */
    private void showRoleLoadError() {
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadRoles();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    private void submitRole() {
        if (selectedRoleId == -1) {
            MessageDialog.show(me, "错误", "请选择要修改的权限", "知道了", null);
            return;
        }

        ApiClient.postSigned(
                me,
                "index.php/project/index/update_role",
                new Parameter().add("roleid", selectedRoleId + "").add("projectid", projectId).add("memberid", memberId),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("status") == 0) {
                                MessageDialog.show(me, "成功", "修改权限成功", "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            } else {
                                // A rejected change keeps the screen open, with no dialog
                                // listener, so the user can pick another role and submit again.
                                MessageDialog.show(me, "错误", response.getString("msg"), "确定", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showSubmitError();
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        showSubmitError();
                    }
                }
        );
    }

    /**
     * Retry calls submitRole again, which reads the current selectedRoleId, so a row tapped in
     * between is the one that gets sent.
     */
    private void showSubmitError() {
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitRole();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }
}
