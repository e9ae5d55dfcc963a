/*
 * Shows the drivers of one project in two lists, working and free, filled from a signed POST that
 * onResume repeats each time the screen returns. loadMembers turns the server's busy and leisure
 * arrays into fresh adapters and then sets which boxes are visible through updateEmptyState. A
 * free driver's row action asks for confirmation and calls removeMember, which reloads the lists
 * on success. Failed requests open a dialog that retries the same call or closes the screen. When
 * the app runs in client mode, initDatas fills both lists with fixed entries whose delete action
 * only shows a toast.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.adapter.UserAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.ItemActionListener;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.model.ItemInfo;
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

@Level(level = R.layout.activity_user_manage)
public class DriverManageActivity extends BaseActivity {

    private RelativeLayout bodyBox;
    private LinearLayout statusBarLayout;
    private ImageView backButton;
    private TextView titleView;
    private ImageView addButton;
    private LinearLayout workingBox;
    private ListView workingUserList;
    private LinearLayout freeBox;
    private ListView freeUserList;
    private LinearLayout statusBox;

    // Empty until the first load, so a refused first load still finds both lists
    private List<ItemInfo> workingMembers = new ArrayList<>(), freeMembers = new ArrayList<>();
    private UserAdapter workingAdapter, freeAdapter;

    /**
     * Read from the intent; when false, the add button is hidden and the flag is passed to both
     * adapters.
     */
    private boolean isBuilding;
    /**
     * Sent with every request; projectId comes from the "pojId" extra and scheduleId from "scid".
     */
    private String projectId, scheduleId;

    @Override
    public void initViews() {
        bodyBox = findViewById(R.id.box_body);
        statusBarLayout = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleView = findViewById(R.id.txt_title);
        addButton = findViewById(R.id.btn_add);
        workingBox = findViewById(R.id.box_workingDevice);
        workingUserList = findViewById(R.id.list_workingUser);
        freeBox = findViewById(R.id.box_freeDevice);
        freeUserList = findViewById(R.id.list_freeUser);
        statusBox = findViewById(R.id.box_status);
    }

    @Override
    public void initDatas(DataBundle dataBundle) {
        projectId = getIntent().getStringExtra("pojId");
        scheduleId = getIntent().getStringExtra("scid");
        isBuilding = getIntent().getBooleanExtra("isBuilding", false);
        if (!isBuilding) {
            addButton.setVisibility(View.GONE);
        }
        // Client mode builds fixed lists in code and sends no request here. loadMembers replaces
        // them once the server answers with status 0.
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {

            //工作中
            workingMembers = new ArrayList<>();
            workingMembers.add(new ItemInfo("某某某", false));
            workingMembers.add(new ItemInfo("某某2", false));
            workingMembers.add(new ItemInfo("某某3", false));
            workingAdapter = new UserAdapter(me, workingMembers, null, isBuilding);
            workingUserList.setAdapter(workingAdapter);
            // Runs after setAdapter so the height is computed from the rows just attached.
            ListViewHelper.setListViewHeight(me, workingUserList, 50);
            //空闲中
            freeMembers = new ArrayList<>();
            freeMembers.add(new ItemInfo("某某4", true));
            freeMembers.add(new ItemInfo("某某5", true));
            freeAdapter = new UserAdapter(me, freeMembers, new ItemActionListener() {
                @Override
                public void onItemAction(int pos) {
                    // The confirm button only shows a toast; in this branch nothing is sent to the
                    // server.
                    SelectDialog.show(me, "删除机手", "确认要从项目中删除机手" + freeMembers.get(pos).getLabel() + "？", "删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toast("已删除");
                        }
                    }, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }, isBuilding);
            freeUserList.setAdapter(freeAdapter);
            ListViewHelper.setListViewHeight(me, freeUserList, 50);
        }
    }

    @Override
    public void setEvents() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the project id under the key "projectid". The added member appears when
                // onResume reloads the lists on return.
                startActivity(new Intent(me, AddUserActivity.class).putExtra("type", 1).putExtra("projectid", projectId));
            }
        });

    }

    /**
     * Asks the server to drop one member; id is the member_id kept in the free item's type. Status
     * 0 reloads the lists, any other status shows the server's msg, and a parse error or network
     * error opens the retry dialog.
     */
    private void removeMember(final String id) {
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me, "index.php/project/index/delete_project_member", new Parameter().add("memberid", id).add("projectid", projectId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject jo) {
                WaitDialog.dismiss();
                try {
                    if (jo.getInt("status") == 0) {
                        //移除成功
                        MessageDialog.show(me, "已移除", "已成功移除机手", "确定", null);
                        // Reloads rather than editing the local lists, so both lists and the empty
                        // state match the server.
                        loadMembers();
                    } else {
                        //失败的显示
                        MessageDialog.show(me, "错误", jo.getString("msg"), "确定", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A response that can't be read is treated like a network failure, so the user
                    // can retry with the same id.
                    showRetryRemoveDialog(id);
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showRetryRemoveDialog(id);
            }
        });
    }

    /**
     * Expects data.list.busy and data.list.leisure arrays whose items carry "name", and leisure
     * items also "member_id". On status 0 both lists and adapters are replaced. Any other status
     * keeps the previous lists and only refreshes visibility. An exception or network error goes
     * to showLoadError.
     */
    private void loadMembers() {
        // Hides the empty-state box while the request runs; updateEmptyState shows it again only
        // if both lists turn out empty.
        statusBox.setVisibility(View.GONE);
        ApiClient.postSigned(me, "index.php/project/index/project_dirver", new Parameter().add("projectid", projectId).add("scid", scheduleId), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject jo) {
                statusBox.setVisibility(View.GONE);
                try {
                    if (jo.getInt("status") == 0) {
                        JSONArray busyList = jo.getJSONObject("data").getJSONObject("list").getJSONArray("busy");
                        JSONArray leisureList = jo.getJSONObject("data").getJSONObject("list").getJSONArray("leisure");
                        workingMembers = new ArrayList<>();
                        for (int i = 0; i < busyList.length(); i++) {
                            JSONObject driver = busyList.getJSONObject(i);
                            workingMembers.add(new ItemInfo(driver.getString("name"), false));
                        }
                        // Adapters are rebuilt on every load, so a position from an item action
                        // always indexes the list built in the same pass. setListViewHeight runs after
                        // setAdapter so it works on the new items.
                        workingAdapter = new UserAdapter(me, workingMembers, null, isBuilding);
                        workingUserList.setAdapter(workingAdapter);
                        ListViewHelper.setListViewHeight(me, workingUserList, 50);
                        freeMembers = new ArrayList<>();
                        for (int i = 0; i < leisureList.length(); i++) {
                            JSONObject driver = leisureList.getJSONObject(i);
                            // member_id is stored in the item's type through the chained setType
                            // so the remove action can send it later. For example, member_id 17 is
                            // later sent as "17".
                            freeMembers.add(new ItemInfo(driver.getString("name"), true).setType(driver.getInt("member_id")));
                        }
                        freeAdapter = new UserAdapter(me, freeMembers, new ItemActionListener() {
                            @Override
                            public void onItemAction(final int pos) {
                                // pos is final because the dialog's click handler reads it after
                                // this method has returned.
                                SelectDialog.show(me, "移除机手", "从项目中移除机手" + freeMembers.get(pos).getLabel() + "，他的施工记录依然保留", "移除", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Concatenating with "" turns the int type into the string
                                        // removeMember sends.
                                        removeMember(freeMembers.get(pos).getType() + "");
                                    }
                                }, "取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                            }
                        }, isBuilding);
                        freeUserList.setAdapter(freeAdapter);
                        ListViewHelper.setListViewHeight(me, freeUserList, 50);
                        updateEmptyState();
                    } else {
                        //失败的显示
                        MessageDialog.show(me, "错误", jo.getString("msg"), "确定", null);
                        // Runs with whatever lists the last successful load left, or the empty
                        // lists set at the start.
                        updateEmptyState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showLoadError();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception error) {
                showLoadError();
            }
        });
    }

    /**
     * Dismisses the wait dialog first, since the network-error path reaches here without closing
     * it. Retry repeats removeMember with the same id, and cancel closes the whole screen.
     */
    private void showRetryRemoveDialog(final String id) {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeMember(id);
                    }
                },
                "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    @Override
    protected void onResume() {
        // Reloading before super.onResume means every return to the screen, including from
        // AddUserActivity, fetches fresh lists.
        loadMembers();
        super.onResume();
    }

    /**
     * Each box is shown only when its own list has items, and the status box appears only when
     * both are empty. For example, 2 working and 0 free shows the working box, hides the free box
     * and leaves the status box hidden, as loadMembers left it.
     */
    private void updateEmptyState() {
        if (workingMembers.isEmpty()) {
            workingBox.setVisibility(View.GONE);
        } else {
            workingBox.setVisibility(View.VISIBLE);
        }
        if (freeMembers.isEmpty()) {
            freeBox.setVisibility(View.GONE);
        } else {
            freeBox.setVisibility(View.VISIBLE);
        }
        if (workingMembers.isEmpty() && freeMembers.isEmpty()) {
            workingBox.setVisibility(View.GONE);
            freeBox.setVisibility(View.GONE);
            statusBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both lists and shows the status box before offering a retry, so rows from an earlier
     * load stay hidden after a failure. Retry calls loadMembers again, and cancel closes the
     * screen.
     */
    private void showLoadError() {
        workingBox.setVisibility(View.GONE);
        freeBox.setVisibility(View.GONE);
        statusBox.setVisibility(View.VISIBLE);
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadMembers();
                    }
                },
                "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }
}
