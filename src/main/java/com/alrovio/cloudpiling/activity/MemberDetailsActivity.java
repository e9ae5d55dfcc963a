/*
 * Lists a project's members under group heading rows and lets the user change a member's
 * permission, remove a member or add one. onResume calls loadMembers, which posts the project and
 * subcontractor ids, flattens the grouped response into one list of heading and member TaskItems,
 * and installs a new MemberListAdapter whose handler builds each member's menu. A removal is
 * confirmed in a dialog and then sent by deleteMember, which reloads the list when the server
 * reports success. Failures of either request open a retry dialog whose cancel button closes the
 * whole screen. loadMembers reads projectId, subcontractorId and isBuilding, which initDatas fills
 * from the intent.
 */
package com.alrovio.cloudpiling.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.adapter.MemberListAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.callback.MemberActionHandler;
import com.alrovio.cloudpiling.model.TaskItem;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.activity_member_details)
public class MemberDetailsActivity extends BaseActivity {
    private RelativeLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView addButton;
    private ListView memberList;
    private LinearLayout statusBox;

    /**
     * Only compared with "2" in initDatas to decide whether isBuilding may stay true.
     */
    private String roleId;
    private String projectId;
    /**
     * True only when the intent flag is set and roleId is "2"; it hides or shows the add button
     * and is stamped onto every loaded member row.
     */
    private boolean isBuilding;
    private String subcontractorId;
    /**
     * Replaced by a fresh list on each successful load; heading rows and member rows sit
     * interleaved in one flat list.
     */
    private List<TaskItem> members;
    private MemberListAdapter adapter;

    /**
     * Posts the member and project ids; status 0 means removed and triggers loadMembers so the row
     * disappears, a nonzero status shows the server's msg, and a parse exception or transport
     * error goes to showDeleteErrorDialog, whose retry resends the same memberId.
     */
    private void deleteMember(String memberId) {
        // Dismissed either at the start of onResponse or inside showDeleteErrorDialog.
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me, "index.php/project/index/delete_project_member", new Parameter().add("memberid", memberId).add("projectid", projectId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                WaitDialog.dismiss();
                try {
                    if (response.getInt("status") == 0) {
                        MessageDialog.show(me, "已移除", "已成功移除项目成员", "确定", null);
                        loadMembers();
                    } else {
                        MessageDialog.show(me, "错误", response.getString("msg"), "确定", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDeleteErrorDialog(memberId);
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showDeleteErrorDialog(memberId);
            }
        });
    }

    private void loadMembers() {
        // Hidden before each request and shown again only on a nonzero status or a failure.
        statusBox.setVisibility(View.GONE);
        ApiClient.postSigned(me, "index.php/project/index/project_member", new Parameter().add("projectid", projectId).add("scid", subcontractorId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                statusBox.setVisibility(View.GONE);
                try {
                    if (response.getInt("status") == 0) {
                        members = new ArrayList<>();
                        // Expects data.list to be an array of groups, each with a name and its own
                        // list of members; two groups holding 2 and 1 members give five items:
                        // heading, member, member, heading, member.
                        JSONArray totalCassification = response.getJSONObject("data").getJSONArray("list");
                        for (int i = 0; i < totalCassification.length(); i++) {
                            JSONObject unitObj = totalCassification.getJSONObject(i);
                            // The one-argument TaskItem is a heading row with no member id or
                            // role.
                            members.add(new TaskItem(unitObj.getString("name")));
                            JSONArray units = unitObj.getJSONArray("list");
                            for (int j = 0; j < units.length(); j++) {
                                JSONObject memberObj = units.getJSONObject(j);
                                // role_id is read as an int because onMoreClick below picks the
                                // menu by comparing it with 3, 4 and 5.
                                members.add(new TaskItem(memberObj.getString("member_id"), memberObj.getString("truename"), memberObj.getString("call"), memberObj.getInt("role_id")).setBuilding(isBuilding));
                            }
                        }
                        // A new adapter and handler are built on every load rather than refreshing
                        // the old adapter.
                        adapter = new MemberListAdapter(me, members, new MemberActionHandler() {
                            @Override
                            public void onMoreClick(TaskItem member, View view) {
                                // Roles 3, 4 and 5 only offer removal
                                if (member.getRoleId() == 3 || member.getRoleId() == 4 || member.getRoleId() == 5) {
                                    String[] items = new String[]{"移除此成员"};
                                    AlertDialog.Builder builder = new AlertDialog.Builder(me);
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is the index into items, so this menu only
                                            // ever produces 0.
                                            switch (which) {
                                                case 0: {
                                                    SelectDialog.show(me, "移除成员", "确定移除" + member.getName(), "移除", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            deleteMember(member.getMemberId());
                                                        }
                                                    }, "取消", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    break;
                                                }
                                            }
                                            // Closes the item list once a choice is made; the
                                            // confirmation dialog opened above stays up.
                                            dialog.dismiss();
                                        }
                                    }).show();
                                } else {
                                    String[] items = new String[]{"修改权限", "移除此成员"};
                                    AlertDialog.Builder builder = new AlertDialog.Builder(me);
                                    builder.setItems(items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0: {
                                                    // Sends the member id, its int role and the project
                                                    // id; when that screen returns, onResume reloads the
                                                    // list so a changed role shows up.
                                                    startActivity(new Intent(me, ChangePermissionActivity.class).putExtra("memberid", member.getMemberId()).putExtra("roleId", member.getRoleId()).putExtra("projectid", projectId));
                                                    break;
                                                }
                                                case 1: {
                                                    SelectDialog.show(me, "移除成员", "确定移除" + member.getName(), "移除", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            deleteMember(member.getMemberId());
                                                        }
                                                    }, "取消", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    });
                                                    break;
                                                }
                                            }
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        });
                        // Replaces whatever adapter was set before, including the sample one from
                        // initDatas.
                        memberList.setAdapter(adapter);
                    } else {
                        MessageDialog.show(me, "错误", response.getString("msg"), "确定", null);
                        statusBox.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A response with a missing key or wrong type is treated the same as a network
                    // failure.
                    showLoadErrorDialog();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showLoadErrorDialog();
            }
        });
    }

    /**
     * Repeats the WaitDialog.dismiss call because the ErrorCallback path never reaches the one in
     * onResponse.
     */
    private void showDeleteErrorDialog(final String memberId) {
        WaitDialog.dismiss();
        // Retry resends the same member id; cancel closes the whole activity, not just the dialog.
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMember(memberId);
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Shows the status box, then offers retry, which runs loadMembers again, or cancel, which
     * finishes the activity.
     */
    private void showLoadErrorDialog() {
        statusBox.setVisibility(View.VISIBLE);
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadMembers();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        addButton = findViewById(R.id.btn_add);
        memberList = findViewById(R.id.list_member);
        statusBox = findViewById(R.id.box_status);
    }

    @Override
    public void initDatas(DataBundle savedInstanceState) {
        // The project id arrives under the "pojId" key while the subcontractor id uses "scid".
        projectId = getIntent().getStringExtra("pojId");

        subcontractorId = getIntent().getStringExtra("scid");
        roleId = getIntent().getStringExtra("roleId");
        isBuilding = getIntent().getBooleanExtra("isBuilding", false);


        // equals is called on roleId, so the intent must carry a roleId extra; with isBuilding
        // true and roleId "3", isBuilding becomes false and the add button is hidden.
        if (!roleId.equals("2")) {
            isBuilding=false;
        }
        if (!this.isBuilding){
            addButton.setVisibility(View.GONE);
        }


        // Sample members for this application mode
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
            // In client mode this sample list shows first, but onResume still calls loadMembers,
            // and a successful response replaces it.
            members = new ArrayList<>();
            members.add(new TaskItem("项目创建人（总管理）"));
            members.add(new TaskItem("张三", "1888888888", 1));
            members.add(new TaskItem("访客"));
            members.add(new TaskItem("李四", "1888888888", 2));
            members.add(new TaskItem("王五", "1888888888", 2));
            members.add(new TaskItem("项目负责人"));
            members.add(new TaskItem("张某", "1888888888", 3));
            members.add(new TaskItem("赵六", "1888888888", 3));
            members.add(new TaskItem("机手"));
            members.add(new TaskItem("孙七", "1888888888", 4));
            members.add(new TaskItem("周八", "1888888888", 4));
            members.add(new TaskItem("总承包商"));
            members.add(new TaskItem("孙七A", "1888888888", 5));
            members.add(new TaskItem("周八A", "1888888888", 5));
            // The sample rows are not flagged, so no row offers the more button
            adapter = new MemberListAdapter(me, members, null);
            memberList.setAdapter(adapter);
        }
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
                // Only the project id is passed; returning from that screen triggers onResume,
                // which reloads the list.
                startActivity(new Intent(me, AddUserActivity.class).putExtra("projectid", projectId));
            }
        });
    }

    @Override
    protected void onResume() {
        // Runs on first display and on every return from ChangePermissionActivity or
        // AddUserActivity, so the list is refetched each time.
        loadMembers();
        super.onResume();
    }
}
