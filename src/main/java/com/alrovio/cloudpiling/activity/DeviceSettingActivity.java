/*
 * Shows the current user's devices in two lists, one for devices in use and one for free devices,
 * and asks for a company name while none is stored. When CPApplication.getMode() is not
 * MODE_CLIENT, loadDeviceList posts the stored uid and splits the reply's busy and leisure arrays
 * into new lists and adapters. refreshVisibility then picks which of the two boxes or the
 * empty-state box shows, and may reset the is_create preference to 0. In client mode, initDatas
 * fills both lists with fixed sample rows instead. The workingDevices and freeDevices fields are
 * shared state: null means no load has filled them, and onResume sets them to null before a reload
 * when AppState.isCreated is true. promptCompanyName asks only while the stored name is empty and
 * is_create is 1, and falls back to showExitDialog when its request fails.
 */
package com.alrovio.cloudpiling.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.adapter.DeviceSettingAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.model.ItemInfo;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.dialog.CompanyNameDialog;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.listener.InputDialogOkButtonClickListener;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;
import com.kongzue.dialog.v2.WaitDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.fragment_main_device_setting)
public class DeviceSettingActivity extends BaseActivity {

    private RelativeLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView addButton;
    private LinearLayout workingDeviceBox;
    private ListView workingDeviceList;
    private LinearLayout freeDeviceBox;
    private ListView freeDeviceList;
    private LinearLayout statusBox;

    /**
     * Null until a load or the client-mode sample fills it, and set back to null by onResume
     * before a reload; refreshVisibility counts null as empty.
     */
    private List<ItemInfo> workingDevices;
    /**
     * Replaced on each successful load; onResume clears this field, but the ListView keeps showing
     * the old adapter until the new reply is applied.
     */
    private DeviceSettingAdapter workingAdapter;
    /**
     * Filled from the reply's leisure array; its rows get an empty project name and true as the
     * last argument, unlike workingDevices.
     */
    private List<ItemInfo> freeDevices;
    private DeviceSettingAdapter freeAdapter;

    private void loadDeviceList() {
        // scid is the stored int uid turned into a string by concatenation. The reply comes back
        // later, so initDatas and onResume carry on before the lists change.
        ApiClient.postSigned(me, "index.php/equipment/index/manage", new Parameter()
                        .add("scid", Preferences.getInstance().getInt(me, "user", "uid") + ""),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject result) {
                        try {
                            // Only status 0 replaces the lists; any other status shows the
                            // server's msg and leaves lists, adapters and box visibility as they
                            // were, so after onResume both lists stay null.
                            if (result.getInt("status") == 0) {
                                // Both lists are created before any parsing. If busy, leisure or a
                                // row field is missing, the catch runs with the lists already
                                // non-null, so showNetworkError calls refreshVisibility on them;
                                // e.g. a reply without busy leaves both empty and shows the empty
                                // state.
                                workingDevices = new ArrayList<>();
                                freeDevices = new ArrayList<>();
                                //获取工作中和空闲中的桩机列表
                                JSONArray freeDevicesJson = result.getJSONObject("data").getJSONObject("list").getJSONArray("leisure");
                                // Both arrays are read before any adapter is built, so a reply
                                // missing either key fails before either list on screen changes.
                                JSONArray workingDevicesJson = result.getJSONObject("data").getJSONObject("list").getJSONArray("busy");

                                for (int i = 0; i < workingDevicesJson.length(); i++) {
                                    JSONObject json_i = workingDevicesJson.getJSONObject(i);
                                    workingDevices.add(
                                            new ItemInfo(
                                                    json_i.getInt("id"),
                                                    json_i.getString("member_name"),
                                                    json_i.getString("equipment_name"),
                                                    json_i.getString("equipment_number"),
                                                    json_i.getString("bind_time"),
                                                    json_i.getString("projectname"),
                                                    false));
                                }
                                // Built only after every busy row has parsed, so a bad row leaves
                                // the previous adapter on screen.
                                workingAdapter = new DeviceSettingAdapter(me, workingDevices);
                                workingDeviceList.setAdapter(workingAdapter);
                                // Runs after setAdapter, so it is given the list with the new
                                // adapter already set.
                                ListViewHelper.setListViewHeight(me, workingDeviceList, 110);

                                for (int i = 0; i < freeDevicesJson.length(); i++) {
                                    JSONObject json_i = freeDevicesJson.getJSONObject(i);
                                    freeDevices.add(
                                            new ItemInfo(
                                                    json_i.getInt("id"),
                                                    json_i.getString("member_name"),
                                                    json_i.getString("equipment_name"),
                                                    json_i.getString("equipment_number"),
                                                    json_i.getString("bind_time"),
                                                    "",
                                                    true));
                                }
                                freeAdapter = new DeviceSettingAdapter(me, freeDevices);
                                freeDeviceList.setAdapter(freeAdapter);
                                ListViewHelper.setListViewHeight(me, freeDeviceList, 110);

                                // Runs only after both adapters are set; with both arrays empty it
                                // shows statusBox and writes is_create as 0.
                                refreshVisibility();

                            } else {
                                MessageDialog.show(
                                        me,
                                        "错误",
                                        result.getString("msg"),
                                        "确定",
                                        null
                                );
                            }

                        } catch (Exception e) {
                            // Catches JSON errors from the status and msg reads as well as from
                            // the rows, and handles them like a connection failure.
                            e.printStackTrace();
                            showNetworkError();
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception error) {
                        // A transport failure leaves lists and adapters untouched; the dialog's
                        // Retry starts a new load.
                        showNetworkError();
                    }
                });
    }

    /**
     * Retry calls loadDeviceList again, and cancel does nothing. The refreshVisibility call at the
     * end runs at once, but only on lists that a load has filled: while they are null (no load
     * yet, or a reload pending) the boxes keep what they show and is_create is left as it is.
     */
    private void showNetworkError() {
        SelectDialog.show(
                me,
                "网络异常",
                "无法连接到网络，请重试或取消",
                "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadDeviceList();
                    }
                },
                "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );
        if (workingDevices != null && freeDevices != null) {
            refreshVisibility();
        }
    }

    /**
     * Works from the list fields, not the adapters, so it must run after both lists are assigned
     * for the current load.
     */
    private void refreshVisibility() {
        // A null list is handled like an empty one, so the box stays hidden.
        if (workingDevices == null || workingDevices.isEmpty()) {
            workingDeviceBox.setVisibility(View.GONE);
        } else {
            workingDeviceBox.setVisibility(View.VISIBLE);
        }

        if (freeDevices == null || freeDevices.isEmpty()) {
            freeDeviceBox.setVisibility(View.GONE);
        } else {
            freeDeviceBox.setVisibility(View.VISIBLE);
        }

        //没有任何桩机时显示空状态，并清除已创建标记
        if (freeDeviceBox.getVisibility() == View.GONE &&
                workingDeviceBox.getVisibility() == View.GONE) {
            statusBox.setVisibility(View.VISIBLE);
            // Written whenever both loaded lists are empty. The next onCreate-style check will then
            // open AddDeviceActivity.
            Preferences.getInstance().setInt(me, "user", "is_create", 0);
        } else {
            statusBox.setVisibility(View.GONE);
        }
    }

    private void showExitDialog() {
        // The onError path reaches here with the wait dialog still open; onResponse has already
        // dismissed it, so this second dismiss covers the other path.
        WaitDialog.dismiss();
        SelectDialog.show(
                me,
                "网络异常",
                "无法连接到网络，请重试或取消",
                "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reopens the input dialog through promptCompanyName rather than
                        // resending the last name. It shows nothing if a name was stored meanwhile
                        // or is_create is no longer 1.
                        promptCompanyName();
                    }
                },
                "退出",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Exit closes this screen and also the main activity held in AppState when
                        // it is set, unlike the back button.
                        finish();
                        if (AppState.mainActivity != null) {
                            AppState.mainActivity.finish();
                        }
                    }
                }
        );
    }

    private void promptCompanyName() {
        // Both conditions must hold. For example, an empty stored name with is_create 1 shows the
        // dialog, while is_create 0 or any stored name shows nothing.
        if (Preferences.getInstance().getString(me, "user", "company_name").isEmpty() &&
                Preferences.getInstance().getInt(me, "user", "is_create") == 1) {
            new CompanyNameDialog(me)
                    .setCallback(new InputDialogOkButtonClickListener() {
                        @Override
                        public void onClick(Dialog dialog, String content) {
                            // Empty input is checked first so it gets its own message. Each
                            // rejection calls promptCompanyName again, which checks the
                            // preferences again before building a new dialog.
                            if (content.isEmpty()) {
                                toast("公司名称不可以为空");
                                promptCompanyName();
                            } else if (content.length() >= 6 && content.length() <= 20) {
                                // Accepted lengths are 6 to 20 inclusive, counted as
                                // String.length(): 5 is rejected, 6 and 20 pass, and 21 is
                                // rejected.
                                WaitDialog.show(
                                        me,
                                        "请稍候..."
                                );
                                ApiClient.postSigned(
                                        me,
                                        "index.php/member/setting/set_company_name",
                                        new Parameter()
                                                .add("company_name", content),
                                        new JsonResponseListener() {
                                            @Override
                                            public void onResponse(JSONObject result) {
                                                // Dismissed before parsing, so the exception path
                                                // into showExitDialog also leaves no wait dialog
                                                // behind.
                                                WaitDialog.dismiss();
                                                try {
                                                    if (result.getInt("status") == 0) {
                                                        MessageDialog.show(
                                                                me,
                                                                "成功",
                                                                "已成功设置公司名称",
                                                                "确定",
                                                                null);
                                                        // Saved only after status 0; once stored, later
                                                        // promptCompanyName calls show nothing.
                                                        Preferences.getInstance().setString(me, "user", "company_name", content);
                                                    } else {
                                                        MessageDialog.show(
                                                                me,
                                                                "错误",
                                                                result.getString("msg"),
                                                                "确定",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        // On a server refusal, the OK button of the error
                                                                        // dialog reopens the prompt so the user can enter
                                                                        // another name.
                                                                        promptCompanyName();
                                                                    }
                                                                });
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    // A malformed reply is handled like a connection
                                                    // failure, offering retry or exit.
                                                    showExitDialog();
                                                }
                                            }
                                        },
                                        new ErrorCallback() {
                                            @Override
                                            public void onError(Exception error) {
                                                showExitDialog();
                                            }
                                        });
                            } else {
                                toast("公司名称不可以少于6个字，或大于20字");
                                promptCompanyName();
                            }
                        }
                    }).build();
        }
    }

    @Override
    public void initViews() {
        boxBody = (RelativeLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton=(ImageView) findViewById(R.id.btn_back);
        titleText=(TextView) findViewById(R.id.txt_title);
        addButton = (ImageView) findViewById(R.id.btn_add);
        workingDeviceBox = (LinearLayout) findViewById(R.id.box_workingDevice);
        workingDeviceList = (ListView) findViewById(R.id.list_workingDevice);
        freeDeviceBox = (LinearLayout) findViewById(R.id.box_freeDevice);
        freeDeviceList = (ListView) findViewById(R.id.list_freeDevice);
        statusBox = (LinearLayout) findViewById(R.id.box_status);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        // The client-mode rows use the five-argument ItemInfo constructor. refreshVisibility is
        // not called here, so the boxes keep the layout's visibility and is_create is not written.
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {

            //显示正在使用中的设备
            workingDevices = new ArrayList<>();
            workingDevices.add(new ItemInfo("GU001", "0123456789", "2017-01-28 12:30", "北京朝阳锤子科技桩机项目", false));
            workingDevices.add(new ItemInfo("GU002", "0123456788", "2017-01-28 12:30", "北京朝阳锤子科技桩机项目", false));
            workingAdapter = new DeviceSettingAdapter(me, workingDevices);
            workingDeviceList.setAdapter(workingAdapter);
            ListViewHelper.setListViewHeight(me, workingDeviceList, 110);

            //显示空闲中的设备
            freeDevices = new ArrayList<>();
            freeDevices.add(new ItemInfo("GU001", "0123456789", "2017-01-28 12:30", "", true));
            freeAdapter = new DeviceSettingAdapter(me, freeDevices);
            freeDeviceList.setAdapter(freeAdapter);
            ListViewHelper.setListViewHeight(me, freeDeviceList, 110);

        } else {
            // Asynchronous: the is_create check below runs before this reply arrives.
            loadDeviceList();
        }

        //如果还没有添加任何桩机，显示添加桩机界面
        if (Preferences.getInstance().getInt(me, "user", "is_create") == 0) {
            // Reads is_create as stored now, before this load's refreshVisibility can write 0, so
            // an empty reply does not open AddDeviceActivity during this call.
            startActivity(new Intent(me, AddDeviceActivity.class));
        }
    }

    @Override
    public void setEvents() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add screen whatever is_create holds; a return from it reloads only if
                // AppState.isCreated was set true meanwhile.
                startActivity(new Intent(me, AddDeviceActivity.class));
            }
        });

        // Only free devices open the editor, because the working list gets no click listener here.
        // The row is read from the adapter the list shows, which onResume leaves in place while
        // freeDevices is cleared for a reload.
        freeDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is taken from the ListView's own adapter, so a click during a
                // pending reload still resolves to a row that is on screen.
                ItemInfo device = (ItemInfo) parent.getItemAtPosition(position);
                // The editor receives three extras: getType as id, getHint as deviceNumber and
                // getLabel as name.
                startActivity(new Intent(
                        me,
                        EditDeviceActivity.class)
                        .putExtra("id", device.getType())
                        .putExtra("deviceNumber", device.getHint())
                        .putExtra("name", device.getLabel()));
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only finishes this screen; the main activity is finished only by the exit
                // dialog.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        log(">>>onResume");
        log(">>>CacheSet.refreshDeviceSettingListFlag =" + AppState.isCreated);
        // The flag is cleared before reloading, so later resumes skip the reload until something
        // sets it true again.
        if (AppState.isCreated) {
            AppState.isCreated = false;
            log(">>>刷新桩机列表");
            // Setting the lists to null makes showNetworkError skip refreshVisibility while the
            // reload is pending, so a failed reload leaves the boxes as they were.
            workingDevices = null;
            freeDevices = null;
            workingAdapter = null;
            freeAdapter = null;
            loadDeviceList();
            // Called right after the load starts, not after its reply, so it reads is_create as
            // stored before this reload can set it to 0.
            promptCompanyName();
        }
        super.onResume();
    }
}
