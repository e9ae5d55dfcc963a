/*
 * Lets the user create a project from a name, an area and one or more checked pile machines, then
 * opens AddUserActivity for the new project. Devices come from the server, or from fixed samples
 * in client mode, into a checkable list. Each row click rebuilds selectedDeviceIds from the
 * checked rows. onResume shows three AppState fields as the area label and then clears them.
 * createProject validates the form and posts it together with three other AppState fields. A
 * network or parse failure on either request opens a retry dialog that reruns the same request.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;
import com.kongzue.dialog.v2.WaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.activity_add_project)
public class AddProjectActivity extends BaseActivity {

    private LinearLayout boxBody, statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private EditText projectNameInput;
    private RelativeLayout addressButton;
    private TextView areaText;
    private LinearLayout deviceBox;
    private ListView deviceList;
    private LinearLayout finishButton;

    /**
     * Parallel lists filled by loadDevices: index i in each list refers to the same device and the
     * same ListView position. In client mode only deviceIds is set, and deviceNames and
     * deviceNumbers stay null.
     */
    private List<String> deviceIds;
    private List<String> deviceNames;
    private List<String> deviceNumbers;
    /**
     * Created on the first successful load; later loads only call notifyDataSetChanged on it.
     */
    private ArrayAdapter<String> deviceAdapter;
    // Ids of the checked devices, joined with "@"
    private String selectedDeviceIds;

    /**
     * Rebuilds the selection from scratch by walking deviceIds positions and asking the ListView
     * which of them are checked, so deviceIds must be set first. Example: rows 0 and 2 checked
     * with ids "7" and "9" give "7@9". With nothing checked the result is an empty string, which
     * createProject rejects.
     */
    private void collectSelectedDevices() {
        selectedDeviceIds = "";
        for (int i = 0; i < deviceIds.size(); i++) {
            if (deviceList.isItemChecked(i)) {
                if (selectedDeviceIds.isEmpty()) {
                    selectedDeviceIds = deviceIds.get(i);
                } else {
                    selectedDeviceIds += "@" + deviceIds.get(i);
                }
            }
        }
        log(">>>选择：" + selectedDeviceIds);
    }

    private void loadDevices() {
        // Requests the user's idle devices, sending the uid stored in Preferences as scid.
        ApiClient.postSigned(me, "index.php/equipment/Index/leisure_list", new Parameter()
                        .add("scid", "" + Preferences.getInstance().getInt(me, "user", "uid")),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int status = response.getInt("status");
                            if (status == 0) {
                                JSONObject data = response.getJSONObject("data");
                                JSONArray dataArray = data.getJSONArray("list");
                                // Fresh lists are built on each success, in the order the server
                                // returns the devices.
                                deviceNames = new ArrayList<>();
                                deviceIds = new ArrayList<>();
                                deviceNumbers = new ArrayList<>();
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject arrayObj = dataArray.getJSONObject(i);
                                    deviceNames.add(arrayObj.getString("equipment_name"));
                                    deviceIds.add(arrayObj.getString("id"));
                                    deviceNumbers.add(arrayObj.getString("equipment_number"));
                                }
                                // An empty list still installs the adapter. The message only
                                // informs the user; with nothing to check, createProject stops at
                                // the device check.
                                if (deviceNames.size() == 0) {
                                    MessageDialog.show(me, "提示",
                                            "您当前没有闲置的桩机，无法创建新项目。");
                                }
                                if (deviceAdapter == null) {
                                    deviceAdapter = new ArrayAdapter<>(me, R.layout.item_check, deviceNames);
                                    deviceList.setAdapter(deviceAdapter);
                                } else {
                                    deviceAdapter.notifyDataSetChanged();
                                }
                                ListViewHelper.setListViewHeight(me, deviceList, 50);
                            } else {
                                // A non-zero status shows the server's msg and leaves the list as
                                // it was.
                                MessageDialog.show(me, "错误", response.getString("msg"));
                            }
                        } catch (Exception e) {
                            // A body without status, data or list, or with a malformed row, is
                            // handled like a network failure and offers a retry.
                            e.printStackTrace();
                            showLoadErrorDialog();
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception error) {
                        showLoadErrorDialog();
                    }
                });
    }

    /**
     * Retry reruns the whole device load. Cancelling leaves the list as it was.
     */
    private void showLoadErrorDialog() {
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadDevices();
            }
        });
    }

    /**
     * Closes the wait dialog first, because the onError path reaches here while it is still
     * showing. Retry calls createProject again, which revalidates the form before posting.
     */
    private void showCreateErrorDialog() {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createProject();
            }
        });
    }

    private void createProject() {
        // The checks run in this order, and the first one that fails shows its message and sends
        // nothing. They are: an empty name; a length outside 5 to 30 characters (4 is rejected, 5
        // and 30 pass, 31 is rejected); an empty area label or any of the three AppState location
        // fields empty; no device checked.
        if (projectNameInput.getText().toString().isEmpty()) {
            MessageDialog.show(me, "错误", "请输入正确的项目名称", "知道了", null);
        } else if (projectNameInput.getText().toString().length() < 5 ||
                projectNameInput.getText().toString().length() > 30) {
            MessageDialog.show(me, "错误", "项目名称字数不能小于5个字，大于30个字", "知道了", null);
        } else if (areaText.getText().toString().isEmpty() || AppState.password.isEmpty() ||
                AppState.code.isEmpty() || AppState.truename.isEmpty()) {
            MessageDialog.show(me, "错误", "请选择正确的地址", "知道了", null);
        } else if (selectedDeviceIds == null || selectedDeviceIds.isEmpty()) {
            MessageDialog.show(me, "错误", "请选择要添加到项目中的桩机", "知道了", null);
        } else {
            WaitDialog.show(me, "请稍候...");
            // The three AppState fields go out as province, city and county, and meid carries the
            // "@"-joined device ids.
            ApiClient.postSigned(me, "index.php/project/Publics/creates",
                    new Parameter()
                            .add("name", projectNameInput.getText().toString())
                            .add("province", AppState.password)
                            .add("city", AppState.code)
                            .add("county", AppState.truename)
                            .add("meid", selectedDeviceIds),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Dismissed before parsing, so every branch below starts with the wait
                            // dialog closed.
                            WaitDialog.dismiss();
                            try {
                                int status = response.getInt("status");
                                if (status == 0) {
                                    toast("创建项目成功");
                                    AppState.clearFormFields();
                                    // The projectid is read while the Intent is built, which is
                                    // after the toast and clearFormFields have run. If it is
                                    // missing, the exception leads to the retry dialog instead of
                                    // opening AddUserActivity.
                                    startActivity(new Intent(me, AddUserActivity.class)
                                            .putExtra("projectid",
                                                    response.getJSONObject("data").getJSONObject("list").getString("projectid"))
                                            .putExtra("intentFromAddProject", true));
                                    finish();
                                    // finish() only schedules the end of the activity, so this
                                    // assignment still runs.
                                    AppState.isDriver = true;
                                } else {
                                    MessageDialog.show(me, "错误", response.getString("msg"), "知道了", null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showCreateErrorDialog();
                            }
                        }
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(Exception error) {
                            showCreateErrorDialog();
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        // A non-empty idNumber means new area parts are waiting. They are shown joined by spaces
        // and then cleared, so each set is used only once. A resume without them blanks the label,
        // and createProject then reports a missing address.
        if (!AppState.idNumber.isEmpty()) {
            areaText.setText(AppState.idNumber + " " + AppState.call + " " + AppState.companyName);
            AppState.idNumber = "";
            AppState.call = "";
            AppState.companyName = "";
        } else {
            areaText.setText("");
        }
        super.onResume();
    }

    @Override
    public void initViews() {
        // initDatas and setEvents use these fields, so they must be bound before those run.
        boxBody = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        moreButton = findViewById(R.id.btn_more);
        projectNameInput = findViewById(R.id.edit_pojName);
        addressButton = findViewById(R.id.btn_selectAddress);
        areaText = findViewById(R.id.txt_area);
        deviceBox = findViewById(R.id.box_selectDevice);
        deviceList = findViewById(R.id.list_selectDevice);
        finishButton = findViewById(R.id.btn_finish);
    }

    @Override
    public void initDatas(DataBundle intentData) {
        // Client mode shows three fixed entries with the first one checked (and selected) and
        // never calls loadDevices.
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
            // Fixed sample devices instead of loading them from the server
            List<String> sampleIds = new ArrayList<>();
            sampleIds.add("UA001");
            sampleIds.add("UA002");
            sampleIds.add("UA003");
            // The sample names stand as their ids, so the checked rows can be collected
            deviceIds = sampleIds;
            deviceAdapter = new ArrayAdapter<>(me, R.layout.item_check, sampleIds);
            deviceList.setAdapter(deviceAdapter);
            // setItemChecked fires no item click, so collectSelectedDevices is called directly to
            // put "UA001" into selectedDeviceIds.
            deviceList.setItemChecked(0, true);
            collectSelectedDevices();
            ListViewHelper.setListViewHeight(me, deviceList, 50);
        } else {
            // The server path fills deviceIds only when the response arrives.
            loadDevices();
        }
    }

    @Override
    public void setEvents() {
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Redraws the rows so the check marks update, then recomputes the "@"-joined
                // selection from the checked positions.
                deviceAdapter.notifyDataSetChanged();
                collectSelectedDevices();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation happens inside createProject, so this button may be pressed at any
                // time.
                createProject();
            }
        });

        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When this activity returns to the front, onResume reads the AppState area fields
                // into the label.
                startActivity(new Intent(me, SelectAddressActivity.class));
            }
        });
    }

}
