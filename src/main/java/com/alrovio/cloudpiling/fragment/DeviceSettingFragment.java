/*
 * Shows the signed-in user's devices in two tabs: mobile stations, split into busy and idle lists,
 * and base stations. Each tab's list comes from a signed POST keyed by the stored user id. Tab
 * buttons restyle the headers, switch the visible box and reload that tab, and currentTab records
 * the choice so that onResume, when AppState.isCreated is set, reloads the same tab and then asks
 * for a company name. Each load builds a fresh backing list and adapter, and a failed load offers
 * a retry dialog that calls the same load again. The "is_create" preference ties the parts
 * together: updateEmptyState sets it to 0 when no mobile station is shown, and checkCompanyName
 * prompts only while it is 1 and no company name is stored.
 */
package com.alrovio.cloudpiling.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alrovio.cloudpiling.adapter.DeviceSettingAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.activity.AddDeviceActivity;
import com.alrovio.cloudpiling.activity.EditDeviceActivity;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.model.ItemInfo;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.dialog.CompanyNameDialog;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.listener.InputDialogOkButtonClickListener;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;
import com.kongzue.dialog.v2.WaitDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.fragment_main_device_setting)
public class DeviceSettingFragment extends BaseFragment {
    /**
     * 0 means the mobile-station tab and 1 the base-station tab. Only the tab click handlers
     * change it, and onResume reads it to pick which list to reload.
     */
    private int currentTab = 0;
    private RelativeLayout boxBody;
    private LinearLayout statusBar;
    private LinearLayout movTabButton;
    private TextView movTabText;
    private ImageView movTabIcon;
    private LinearLayout benchmarkTabButton;
    private TextView benchmarkTabText;
    private ImageView benchmarkTabIcon;
    private ImageView addButton;
    private ScrollView movBox;
    private LinearLayout workingDeviceBox;
    private ListView workingDeviceList;
    private LinearLayout freeDeviceBox;
    private ListView freeDeviceList;
    private ScrollView benchmarkBox;
    private ListView benchmarkList;
    private ProgressBar progressBar;
    private ImageView emptyImage;
    private LinearLayout statusBox;


    /**
     * Backing lists and adapters for the busy and idle mobile stations. Each successful
     * loadDevices replaces them, and onResume sets them to null before a reload, so code that
     * reads them must allow for null.
     */
    private List<ItemInfo> workingDevices;
    private DeviceSettingAdapter workingDeviceAdapter;
    private List<ItemInfo> freeDevices;
    private DeviceSettingAdapter freeDeviceAdapter;
    private List<ItemInfo> benchmarkStations;
    private DeviceSettingAdapter benchmarkAdapter;

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        movTabButton = findViewById(R.id.btn_tab_mov);
        movTabText = findViewById(R.id.txt_tab_mov);
        movTabIcon = findViewById(R.id.img_tab_mov);
        benchmarkTabButton = findViewById(R.id.btn_tab_benchmark);
        benchmarkTabText = findViewById(R.id.txt_tab_benchmark);
        benchmarkTabIcon = findViewById(R.id.img_tab_benchmark);
        addButton = findViewById(R.id.btn_add);

        movBox = findViewById(R.id.box_mov);
        workingDeviceBox = findViewById(R.id.box_workingDevice);
        workingDeviceList = findViewById(R.id.list_workingDevice);
        freeDeviceBox = findViewById(R.id.box_freeDevice);
        freeDeviceList = findViewById(R.id.list_freeDevice);

        benchmarkBox = findViewById(R.id.box_benchmark);
        benchmarkList = findViewById(R.id.list_benchmark);

        progressBar = findViewById(R.id.progress);
        emptyImage = findViewById(R.id.img_empty);

        statusBox = findViewById(R.id.box_status);
    }

    /**
     * Only the mobile-station list loads at start. The base-station list stays empty until its tab
     * is chosen.
     */
    @Override
    public void initDatas() {
        loadDevices();
    }

    @Override
    public void setEvents() {
        // The add button does not depend on the current tab. It always asks which kind of station
        // to bind and passes that choice on as the "type" extra.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String[] tabName = {
                        "绑定移动站",
                        "绑定基准站"
                };
                new AlertDialog.Builder(activity).setItems(tabName, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Type 0 binds a mobile station and type 1 a base station, the
                                // same numbering that currentTab uses.
                                jump(AddDeviceActivity.class, new DataBundle().put("type", 0));
                                break;

                            case 1:
                                jump(AddDeviceActivity.class, new DataBundle().put("type", 1));
                                break;
                        }
                        // The dialog is dismissed after any choice, including a which value
                        // outside 0 and 1.
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        freeDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is read from the adapter the list shows, which onResume leaves in place
                // while freeDevices is cleared for a reload.
                ItemInfo device = (ItemInfo) parent.getItemAtPosition(position);
                // Passes the row's getType, getHint and getLabel as the id, deviceNumber and name
                // extras; isBaseStation is left unset for mobile stations.
                startActivity(new Intent(activity, EditDeviceActivity.class).putExtra("id", device.getType()).putExtra("deviceNumber", device.getHint()).putExtra("name", device.getLabel()));
            }
        });

        movTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 0;
                movTabText.setTextColor(getResources().getColor(R.color.white));
                movTabIcon.setBackgroundColor(getResources().getColor(R.color.white));

                benchmarkTabText.setTextColor(getResources().getColor(R.color.bice_process));
                benchmarkTabIcon.setBackgroundColor(getResources().getColor(R.color.empty));

                // The progress bar stays visible until loadDevices gets a response or an error,
                // and both paths hide it.
                progressBar.setVisibility(View.VISIBLE);

                movBox.setVisibility(View.VISIBLE);
                benchmarkBox.setVisibility(View.GONE);
                // The empty image is hidden up front; loadDevices shows it again if both device
                // arrays come back empty.
                emptyImage.setVisibility(View.GONE);
                loadDevices();
            }
        });
        // Rows are looked up in benchmarkStations by position, so that list must line up with the
        // adapter the list view shows. It is not among the lists that onResume clears.
        benchmarkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends the same three extras as the idle-device click, plus isBaseStation set to
                // true.
                startActivity(new Intent(activity, EditDeviceActivity.class)
                        .putExtra("id", benchmarkStations.get(position).getType())
                        .putExtra("deviceNumber", benchmarkStations.get(position).getHint())
                        .putExtra("name", benchmarkStations.get(position).getLabel())
                        .putExtra("isBaseStation", true)
                );
            }
        });
        benchmarkTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = 1;
                benchmarkTabText.setTextColor(getResources().getColor(R.color.white));
                benchmarkTabIcon.setBackgroundColor(getResources().getColor(R.color.white));

                movTabText.setTextColor(getResources().getColor(R.color.bice_process));
                movTabIcon.setBackgroundColor(getResources().getColor(R.color.empty));

                progressBar.setVisibility(View.VISIBLE);

                movBox.setVisibility(View.GONE);
                benchmarkBox.setVisibility(View.VISIBLE);
                emptyImage.setVisibility(View.GONE);
                loadBaseStations();
            }
        });
    }

    /**
     * Fetches the user's base stations. On status 0 it rebuilds benchmarkStations and the adapter,
     * or shows the empty image when the list is empty. Any other status shows the server's msg,
     * and a parse failure or transport error offers a retry.
     */
    private void loadBaseStations() {
        ApiClient.postSigned(activity,
                "index.php/equipment/index/listBasestation",
                new Parameter()
                        .add("scid", "" + Preferences.getInstance().getInt(activity, "user", "uid")),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            // Any status other than 0 only shows the message, and the box keeps
                            // whatever it showed before.
                            if (jsonObject.getInt("status") == 0) {
                                // The list is replaced before the array is read. If parsing fails
                                // partway, the list keeps the rows read so far, but no new adapter
                                // is set.
                                benchmarkStations = new ArrayList<>();
                                JSONArray items = jsonObject.getJSONObject("data").getJSONArray("list");

                                // With no base stations the box is hidden and the old adapter is
                                // left on the list view.
                                if (items.length() == 0) {
                                    emptyImage.setVisibility(View.VISIBLE);
                                    benchmarkBox.setVisibility(View.GONE);
                                } else {
                                    benchmarkBox.setVisibility(View.VISIBLE);
                                    emptyImage.setVisibility(View.GONE);
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject item = items.getJSONObject(i);
                                        // bind_time is given in seconds
                                        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(item.getString("bind_time")) * 1000));
                                        // The timestamp is formatted here, unlike loadDevices,
                                        // which passes bind_time unchanged. For example, a
                                        // bind_time of "90" becomes 90000 ms, 1.5 minutes after
                                        // the epoch, shown to the minute in the device's default
                                        // time zone.
                                        benchmarkStations.add(new ItemInfo(
                                                item.getInt("id"),
                                                item.getString("member_name"),
                                                item.getString("basestation_name"),
                                                item.getString("basestation_number"),
                                                date, "",
                                                true));
                                    }
                                    benchmarkAdapter = new DeviceSettingAdapter(activity, benchmarkStations);
                                    benchmarkList.setAdapter(benchmarkAdapter);
                                    // The height helper runs after setAdapter, so it gets the list
                                    // view with the new adapter already attached.
                                    ListViewHelper.setListViewHeight(activity, benchmarkList, 80 + 30);
                                }
                            } else {
                                MessageDialog.show(activity, "错误", jsonObject.getString("msg"), "确定", null);
                            }
                        } catch (Exception e) {
                            // JSON errors and a bind_time that is not a number both end here and
                            // get the same retry dialog as a failed connection.
                            e.printStackTrace();
                            showBaseStationNetworkError();
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception exception) {
                        progressBar.setVisibility(View.GONE);
                        showBaseStationNetworkError();
                    }
                });
    }

    /**
     * Retry calls loadBaseStations again, which shows no progress bar; cancel does nothing, so the
     * tab keeps its previous contents.
     */
    private void showBaseStationNetworkError() {
        SelectDialog.show(
                activity,
                "网络异常",
                "无法连接到网络，请重试或取消",
                "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadBaseStations();
                    }
                },
                "取消",
                null
        );
    }

    /**
     * Fetches mobile stations as data.list.busy and data.list.leisure. Busy entries fill
     * workingDevices with their project name and false as the last argument; idle entries fill
     * freeDevices with an empty project and true.
     */
    private void loadDevices() {

        ApiClient.postSigned(
                activity,
                "index.php/equipment/index/manage",
                new Parameter()
                        .add("scid", "" + Preferences.getInstance().getInt(activity, "user", "uid")),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        progressBar.setVisibility(View.GONE);
                        try {
                            if (jsonObject.getInt("status") == 0) {
                                // Both lists are replaced before the arrays are read, so a failure
                                // while reading leaves them empty or partly filled.
                                // showDeviceNetworkError then runs updateEmptyState on those
                                // lists.
                                workingDevices = new ArrayList<>();
                                freeDevices = new ArrayList<>();

                                JSONArray leisureItems = jsonObject.getJSONObject("data").getJSONObject("list").getJSONArray("leisure");
                                JSONArray busyItems = jsonObject.getJSONObject("data").getJSONObject("list").getJSONArray("busy");

                                // When both arrays are empty this branch returns without calling
                                // updateEmptyState, so statusBox and is_create keep their previous
                                // values.
                                if (leisureItems.length() == 0 && busyItems.length() == 0) {
                                    movBox.setVisibility(View.GONE);
                                    emptyImage.setVisibility(View.VISIBLE);
                                } else {
                                    movBox.setVisibility(View.VISIBLE);
                                    emptyImage.setVisibility(View.GONE);

                                    // Busy devices are added first, and their adapter is set
                                    // before the idle list is parsed. A failure among idle items
                                    // therefore still leaves the busy list updated.
                                    for (int i = 0; i < busyItems.length(); i++) {
                                        JSONObject item = busyItems.getJSONObject(i);
                                        workingDevices.add(new ItemInfo(
                                                item.getInt("id"),
                                                item.getString("member_name"),
                                                item.getString("equipment_name"),
                                                item.getString("equipment_number"),
                                                item.getString("bind_time"),
                                                item.getString("projectname"),
                                                false));
                                    }
                                    workingDeviceAdapter = new DeviceSettingAdapter(activity, workingDevices);
                                    workingDeviceList.setAdapter(workingDeviceAdapter);
                                    ListViewHelper.setListViewHeight(activity, workingDeviceList, 80 + 30);
                                    // bind_time is passed here as received, with no date
                                    // formatting.
                                    for (int i = 0; i < leisureItems.length(); i++) {
                                        JSONObject item = leisureItems.getJSONObject(i);
                                        freeDevices.add(new ItemInfo(
                                                item.getInt("id"),
                                                item.getString("member_name"),
                                                item.getString("equipment_name"),
                                                item.getString("equipment_number"),
                                                item.getString("bind_time"),
                                                "",
                                                true));
                                    }
                                    freeDeviceAdapter = new DeviceSettingAdapter(activity, freeDevices);
                                    freeDeviceList.setAdapter(freeDeviceAdapter);
                                    ListViewHelper.setListViewHeight(activity, freeDeviceList, 80 + 30);

                                    // Only now does each box show or hide according to its own
                                    // list. For example, 0 busy and 2 idle devices hide the
                                    // working box and show the free box.
                                    updateEmptyState();
                                }
                            } else {
                                MessageDialog.show(activity, "错误", jsonObject.getString("msg"), "确定", null);
                            }
                        } catch (Exception e) {
                            // Errors while parsing are reported like a failed connection, and the
                            // user can retry the whole load.
                            e.printStackTrace();
                            showDeviceNetworkError();
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception exception) {
                        progressBar.setVisibility(View.GONE);
                        showDeviceNetworkError();
                    }
                });
    }

    /**
     * Retry calls loadDevices again without showing the progress bar.
     */
    private void showDeviceNetworkError() {
        SelectDialog.show(
                activity,
                "网络异常",
                "无法连接到网络，请重试或取消",
                "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadDevices();
                    }
                },
                "取消",
                null
        );
        // Runs only on lists that a load has filled. While workingDevices and freeDevices are
        // still null (onResume clears them) the boxes keep what they show and is_create is left.
        if (workingDevices != null && freeDevices != null) {
            updateEmptyState();
        }
    }

    /**
     * The reload runs only when AppState.isCreated is true. It clears the flag, so later resumes
     * skip the reload until something sets the flag again.
     */
    @Override
    public void onResume() {
        log(">>>onResume");
        log(">>>CacheSet.refreshDeviceSettingListFlag =" + AppState.isCreated);
        if (AppState.isCreated) {
            AppState.isCreated = false;
            log(">>>刷新桩机列表");

            // The lists are cleared before reloading; the views keep their old adapters until a
            // load returns a non-empty list.
            workingDevices = null;
            freeDevices = null;
            workingDeviceAdapter = null;
            freeDeviceAdapter = null;
            // currentTab decides the reload, so a resume on the base-station tab does not refresh
            // the mobile-station lists.
            if (currentTab == 0) {
                loadDevices();
            } else {
                loadBaseStations();
            }

            // This runs right after the asynchronous load starts, so it reads is_create as stored
            // before that load's updateEmptyState can set it to 0.
            checkCompanyName();
        }
        super.onResume();
    }

    /**
     * Prompts for a company name only while none is stored and is_create is 1. Every rejected or
     * failed attempt calls this method again, and because both conditions still hold, the dialog
     * opens again until a name is saved.
     */
    private void checkCompanyName() {
        if (Preferences.getInstance().getString(activity, "user", "company_name").isEmpty()) {
            if (Preferences.getInstance().getInt(activity, "user", "is_create") == 1) {
                new CompanyNameDialog(activity)
                        .setCallback(new InputDialogOkButtonClickListener() {
                            @Override
                            public void onClick(Dialog dialog, final String inputText) {
                                // For each check the dialog is rebuilt by calling checkCompanyName
                                // again, not kept open.
                                if (inputText.isEmpty()) {
                                    toast("公司名称不可以为空");
                                    checkCompanyName();
                                } else if (inputText.length() < 6 || inputText.length() > 20) {
                                    toast("公司名称不可以少于6个字，或大于20字");
                                    checkCompanyName();
                                } else {
                                    WaitDialog.show(activity, "请稍候...");
                                    // The wait dialog shown before the request is dismissed on the
                                    // response path here and by showCompanyNameNetworkError on the
                                    // failure paths.
                                    ApiClient.postSigned(activity,
                                            "index.php/member/setting/set_company_name",
                                            new Parameter()
                                                    .add("company_name", inputText),
                                            new JsonResponseListener() {
                                                @Override
                                                public void onResponse(JSONObject jsonObject) {
                                                    WaitDialog.dismiss();
                                                    try {
                                                        if (jsonObject.getInt("status") == 0) {
                                                            MessageDialog.show(activity, "成功", "已成功设置公司名称", "确定", null);
                                                            // The name is stored locally only after the server
                                                            // accepts it, and once stored the first check in
                                                            // checkCompanyName stops later prompts.
                                                            Preferences.getInstance().setString(activity, "user", "company_name", inputText);
                                                        } else {
                                                            // Confirming the server's error message reopens the
                                                            // prompt.
                                                            MessageDialog.show(activity, "错误", jsonObject.getString("msg"), "确定", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    checkCompanyName();
                                                                }
                                                            });
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        showCompanyNameNetworkError();
                                                    }
                                                }
                                            },
                                            new ErrorCallback() {
                                                @Override
                                                public void onError(Exception exception) {
                                                    showCompanyNameNetworkError();
                                                }
                                            });
                                }
                            }
                        }).build();
            }
        }
    }

    /**
     * Shared by the parse-failure path and the transport-error path. The transport-error path has
     * not dismissed the wait dialog, so it is dismissed here.
     */
    private void showCompanyNameNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(
                activity,
                "网络异常",
                "无法连接到网络，请重试或取消",
                "重试",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkCompanyName();
                    }
                },
                "稍后再试",
                new DialogInterface.OnClickListener() {
                    // "Later" does nothing. The prompt comes back only on a later onResume that
                    // finds AppState.isCreated set.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );
    }

    /**
     * Shows a device box only for a non-null, non-empty list. statusBox appears only when both
     * boxes end up hidden, and that same case sets is_create to 0, which stops checkCompanyName
     * from prompting.
     */
    private void updateEmptyState() {
        if (workingDevices != null && !workingDevices.isEmpty()) {
            workingDeviceBox.setVisibility(View.VISIBLE);
        } else {
            workingDeviceBox.setVisibility(View.GONE);
        }

        if (freeDevices != null && !freeDevices.isEmpty()) {
            freeDeviceBox.setVisibility(View.VISIBLE);
        } else {
            freeDeviceBox.setVisibility(View.GONE);
        }

        // This reads the visibilities set just above, so with two empty lists, or two null lists,
        // both boxes are GONE and this branch runs.
        if (freeDeviceBox.getVisibility() == View.GONE && workingDeviceBox.getVisibility() == View.GONE) {
            statusBox.setVisibility(View.VISIBLE);
            Preferences.getInstance().setInt(activity, "user", "is_create", 0);
        } else {
            statusBox.setVisibility(View.GONE);
        }
    }

}
