/*
 * Shows one project's devices in two lists, working and free, and lets the user remove free
 * devices or open InviteDeviceActivity to add more. initDatas reads the project ids and the
 * building flag from the starting intent, and onResume calls loadDevices each time the screen
 * comes back, so devices added elsewhere appear on return. loadDevices posts a signed request,
 * rebuilds both lists and adapters from the reply, and updateEmptyState decides which boxes are
 * visible. Removing a device posts a second request and reloads on success; a network or parse
 * failure opens a retry dialog whose cancel button closes the screen.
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
import com.alrovio.cloudpiling.adapter.DeviceAdapter;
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

@Level(level = R.layout.activity_device_manage)
public class DeviceManageActivity extends BaseActivity {

    private RelativeLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView title;
    private ImageView addButton;
    private LinearLayout workingDeviceBox;
    private ListView workingDeviceList;
    private LinearLayout freeDeviceBox;
    private ListView freeDeviceList;
    /**
     * Shown as the only content when there is nothing to list: a non-building project, two empty
     * lists, or a failed load.
     */
    private LinearLayout statusBox;

    // Empty until the first load, so a refused first load still finds both lists
    private List<ItemInfo> workingDevices = new ArrayList<>();
    private List<ItemInfo> freeDevices = new ArrayList<>();
    private DeviceAdapter workingAdapter;
    private DeviceAdapter freeAdapter;
    /**
     * Both ids come from the starting intent, are sent with each request and are passed on to
     * InviteDeviceActivity; projectId is read from the extra named pojId.
     */
    private String projectId;
    private String scId;
    /**
     * False hides the add button and makes loadDevices skip its request entirely.
     */
    private boolean isBuilding;
    /**
     * When true, initDatas opens the invite screen at once; the lists still load when the user
     * comes back.
     */
    private boolean autoGoAdd = false;

    /**
     * Asks the server to detach the device with this me_id from the project. The wait dialog stays
     * up until a reply or error arrives. Status 0 shows a confirmation and reloads both lists so
     * the device disappears, any other status shows the server's msg, and an unreadable reply or
     * network error goes to showRemoveRetry with the same mid.
     */
    private void removeDevice(String mid) {
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me,
                "index.php/project/index/remove_project_equipment",
                new Parameter().add("meid", mid)
                        .add("projectid", projectId),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject json) {
                        WaitDialog.dismiss();
                        try {

                            if (json.getInt("status") == 0) {
                                MessageDialog.show(me, "已删除", "已成功删除桩机", "确定", null);
                                loadDevices();
                            } else {
                                MessageDialog.show(me, "错误", json.getString("msg"), "确定", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showRemoveRetry(mid);
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        showRemoveRetry(mid);
                    }
                }
        );
    }

    /**
     * Fetches and redraws both lists. It is called from onResume, from the load-retry dialog and
     * after a removal succeeds, and it sends nothing unless the project is building.
     */
    private void loadDevices() {
        // Hiding first and then showing for a non-building project leaves the status box as the
        // only content, with no request made.
        statusBox.setVisibility(View.GONE);
        if (!isBuilding) {
            statusBox.setVisibility(View.VISIBLE);
        } else {
            ApiClient.postSigned(me,
                    "index.php/project/index/project_equipment",
                    new Parameter().add("projectid", projectId)
                            .add("scid", scId),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject json) {
                            // The status box is hidden before parsing; updateEmptyState or
                            // showLoadRetry shows it again when needed.
                            statusBox.setVisibility(View.GONE);
                            try {
                                if (json.getInt("status") == 0) {
                                    // The reply must hold data.list.busy for working devices and
                                    // data.list.leisure for free ones; a missing key throws and
                                    // lands in the catch, which opens the retry dialog.
                                    JSONArray working = json.getJSONObject("data").getJSONObject("list").getJSONArray("busy");
                                    JSONArray free = json.getJSONObject("data").getJSONObject("list").getJSONArray("leisure");
                                    // New lists and adapters are made on every load instead of
                                    // changing the old ones, so the row listeners below read the
                                    // lists from the latest load.
                                    workingDevices = new ArrayList<>();
                                    for (int i = 0; i < working.length(); i++) {
                                        JSONObject dd = working.getJSONObject(i);
                                        // Working rows get a null listener, so they offer no
                                        // action.
                                        workingDevices.add(new ItemInfo(dd.getString("equipment_name"), "设备编号：" + dd.getString("equipment_number"), false));
                                    }
                                    workingAdapter = new DeviceAdapter(me, workingDevices, null);
                                    workingDeviceList.setAdapter(workingAdapter);
                                    ListViewHelper.setListViewHeight(me, workingDeviceList, 65);

                                    freeDevices = new ArrayList<>();
                                    for (int i = 0; i < free.length(); i++) {
                                        JSONObject dd = free.getJSONObject(i);
                                        // The server's me_id is kept as the item's type, which is
                                        // how a free row later names the device to remove.
                                        freeDevices.add(new ItemInfo(dd.getString("equipment_name"), "设备编号：" + dd.getString("equipment_number"), true).setType(dd.getInt("me_id")));
                                    }
                                    freeAdapter = new DeviceAdapter(me, freeDevices, new ItemActionListener() {
                                        @Override
                                        public void onItemAction(int id) {
                                            // id is used as the row's position in freeDevices to
                                            // look up its label and type.
                                            SelectDialog.show(me, "移除桩机", "从项目中移除桩机" + freeDevices.get(id).getLabel() + "，不影响已施工记录",
                                                    "移除",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The int type becomes the meid string, so me_id 42
                                                            // is sent as "42".
                                                            removeDevice("" + freeDevices.get(id).getType());
                                                        }
                                                    },
                                                    "取消",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                        }
                                    });
                                    freeDeviceList.setAdapter(freeAdapter);
                                    ListViewHelper.setListViewHeight(me, freeDeviceList, 65);
                                    updateEmptyState();
                                } else {
                                    MessageDialog.show(me, "错误", json.getString("msg"), "确定", null);
                                    updateEmptyState();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A failure partway may already have replaced the working list and
                                // its adapter; showLoadRetry hides both boxes either way.
                                showLoadRetry();
                            }
                        }
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            showLoadRetry();
                        }
                    }
            );
        }
    }

    /**
     * Offers to repeat the removal with the same mid or to leave the screen. It dismisses the wait
     * dialog itself because the network-error path reaches here without closing it.
     */
    private void showRemoveRetry(final String mid) {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消",
                "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDevice(mid);
                    }
                },
                "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling closes the whole activity, not only the dialog.
                        finish();
                    }
                });
    }

    /**
     * Hides both lists and shows the status box so no stale rows stay visible behind the retry
     * dialog; retry calls loadDevices again.
     */
    private void showLoadRetry() {
        workingDeviceBox.setVisibility(View.GONE);
        freeDeviceBox.setVisibility(View.GONE);
        statusBox.setVisibility(View.VISIBLE);
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消",
                "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadDevices();
                    }
                },
                "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Each box is shown only when its list has items. Example: 0 working and 3 free gives the
     * working box gone and the free box visible; 0 and 0 hides both and shows the status box,
     * which otherwise keeps whatever visibility the caller set.
     */
    private void updateEmptyState() {
        if (workingDevices.isEmpty()) {
            workingDeviceBox.setVisibility(View.GONE);
        } else {
            workingDeviceBox.setVisibility(View.VISIBLE);
        }

        if (freeDevices.isEmpty()) {
            freeDeviceBox.setVisibility(View.GONE);
        } else {
            freeDeviceBox.setVisibility(View.VISIBLE);
        }

        if (workingDevices.isEmpty() && freeDevices.isEmpty()) {
            workingDeviceBox.setVisibility(View.GONE);
            freeDeviceBox.setVisibility(View.GONE);
            statusBox.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);

        backButton = findViewById(R.id.btn_back);
        title = findViewById(R.id.txt_title);
        addButton = findViewById(R.id.btn_add);
        workingDeviceBox = findViewById(R.id.box_workingDevice);
        workingDeviceList = findViewById(R.id.list_workingDevice);
        freeDeviceBox = findViewById(R.id.box_freeDevice);
        freeDeviceList = findViewById(R.id.list_freeDevice);
        statusBox = findViewById(R.id.box_status);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        // Missing extras give null ids and false flags, so a plain start shows a non-building
        // project with no add button.
        projectId = getIntent().getStringExtra("pojId");
        scId = getIntent().getStringExtra("scid");
        isBuilding = getIntent().getBooleanExtra("isBuilding", false);
        autoGoAdd = getIntent().getBooleanExtra("autoGoAdd", false);

        if (!isBuilding) {
            addButton.setVisibility(View.GONE);
        }

        // Fixed sample devices for this mode
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {

            // These lists are local only; on a building project the loadDevices call from onResume
            // replaces them with the server's lists if its request succeeds.
            workingDevices = new ArrayList<>();
            workingDevices.add(new ItemInfo("GU001", "设备编号：0123456789", false));
            workingDevices.add(new ItemInfo("GU002", "设备编号：0123456779", false));
            workingDevices.add(new ItemInfo("GU003", "设备编号：0123456769", false));
            workingDevices.add(new ItemInfo("GU004", "设备编号：0123456759", false));
            workingAdapter = new DeviceAdapter(me, workingDevices, null);
            workingDeviceList.setAdapter(workingAdapter);
            ListViewHelper.setListViewHeight(me, workingDeviceList, 65);

            freeDevices = new ArrayList<>();
            freeDevices.add(new ItemInfo("GU005", "设备编号：0123456787", true));
            freeDevices.add(new ItemInfo("GU006", "设备编号：0123456777", true));
            freeDevices.add(new ItemInfo("GU007", "设备编号：0123456767", true));
            freeDevices.add(new ItemInfo("GU008", "设备编号：0123456757", true));
            freeAdapter = new DeviceAdapter(me, freeDevices, new ItemActionListener() {
                @Override
                public void onItemAction(int id) {
                    SelectDialog.show(me, "删除桩机", "确认要从项目中删除桩机" + freeDevices.get(id).getLabel() + "？", "删除",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming here only shows a toast; no request is sent and
                                    // the list stays unchanged.
                                    toast("已删除");
                                }
                            },
                            "取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                }
            });
            freeDeviceList.setAdapter(freeAdapter);
            ListViewHelper.setListViewHeight(me, freeDeviceList, 65);
        }

        // Opened on top of this screen with the same extras the add button passes.
        if (autoGoAdd) {
            startActivity(new Intent(me, InviteDeviceActivity.class)
                    .putExtra("pojId", projectId)
                    .putExtra("scid", scId));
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
        // initDatas hides this button for a non-building project, so it can only be pressed on a
        // building one.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(me, InviteDeviceActivity.class)
                        .putExtra("pojId", projectId)
                        .putExtra("scid", scId));
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloading here means every return to this screen, including coming back from
        // InviteDeviceActivity, refreshes both lists.
        loadDevices();
        super.onResume();
    }
}
