/*
 * Shows work statistics for one subcontractor of a project: three task counts plus lists of
 * equipment and drivers, each with a number. initDatas reads the project and subcontractor ids
 * from the intent, then either fills both lists with fixed sample rows in client mode or calls
 * loadData to fetch them. loadData parses the reply into deviceData and operatorData, binds each
 * through a SimpleAdapter, and lets updateListVisibility hide any empty section. Failures reveal
 * statusBox and open a dialog whose retry button calls loadData again.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.activity_work_details)
public class WorkDetailsActivity extends BaseActivity {
    //========自定义变量========
    private String projectId;
    private String scId;
    private boolean isBuilding;
    /**
     * Rows for the equipment list; each map holds "ico", "title" and "num", the from-keys given to
     * deviceAdapter.
     */
    private List<Map<String, Object>> deviceData;
    private SimpleAdapter deviceAdapter;
    /**
     * Rows for the driver list, built with the same three keys as deviceData.
     */
    private List<Map<String, Object>> operatorData;
    private SimpleAdapter operatorAdapter;

    //========view========
    private RelativeLayout boxBody;
    private LinearLayout statusBar, deviceBox, driverBox, statusBox;
    private ImageView backButton, moreButton;
    private TextView titleText, finishTaskText, errorTaskText, scrapTaskText;
    private ListView deviceList, operatorList;

    private void loadData() {
        // Hidden at the start of every request, including retries from the network dialog, so an
        // earlier error state does not stay on screen while the new reply is awaited.
        statusBox.setVisibility(View.GONE);
        // Sends projectid and scid from the intent extras; the listener gets the JSON reply and
        // the ErrorCallback gets any request failure.
        ApiClient.postSigned(me, "index.php/project/index/sc_job_account", new Parameter().add("projectid", projectId).add("scid", scId)
                , new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        statusBox.setVisibility(View.GONE);
                        try {
                            // Status 0 is treated as success; any other value takes the branch
                            // below that shows the server's msg text.
                            if (response.getInt("status") == 0) {
                                //success
                                JSONObject subcontractor = response.getJSONObject("data").getJSONObject("list").getJSONObject("subcontractor");
                                JSONArray equiment = response.getJSONObject("data").getJSONObject("list").getJSONArray("equipment");
                                JSONArray driver = response.getJSONObject("data").getJSONObject("list").getJSONArray("driver");

                                finishTaskText.setText(subcontractor.getString("already"));
                                errorTaskText.setText(subcontractor.getString("abnormity"));
                                scrapTaskText.setText(subcontractor.getString("discard"));

                                //设备列表数据
                                deviceData = new ArrayList<>();

                                for (int i = 0; i < equiment.length(); i++) {
                                    JSONObject eqipment = equiment.getJSONObject(i);
                                    String title = eqipment.getString("equipment_name");
                                    // Entries with an empty name, or the text "null" that
                                    // getString returns for a JSON null, are skipped. For example
                                    // {"equipment_name":"GU9","num":"4"} becomes a row showing
                                    // GU9, the device icon and 4, while a null name adds no row
                                    // and its num is never read.
                                    if (title == null || title.isEmpty() || title.equals("null")) {
                                        continue;
                                    }
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("ico", R.mipmap.ico_device);
                                    map.put("title", title);
                                    map.put("num", eqipment.getString("num"));
                                    deviceData.add(map);
                                }
                                // Maps title to txt_name, ico to img_ico and num to txt_tip in
                                // each item_statistics row.
                                deviceAdapter = new SimpleAdapter(
                                        me,
                                        deviceData,
                                        R.layout.item_statistics,
                                        new String[]{"title", "ico", "num"},
                                        new int[]{R.id.txt_name, R.id.img_ico, R.id.txt_tip});
                                deviceList.setAdapter(deviceAdapter);
                                // Called only after setAdapter, so the helper is handed the list
                                // with its new rows.
                                ListViewHelper.setListViewHeight(me, deviceList, 50);

                                //操作人员
                                operatorData = new ArrayList<>();
                                for (int i = 0; i < driver.length(); i++) {
                                    JSONObject eqipment = driver.getJSONObject(i);
                                    String title = eqipment.getString("driver_name");
                                    // Same name filter as the equipment loop, applied to
                                    // driver_name.
                                    if (title == null || title.isEmpty() || title.equals("null")) {
                                        continue;
                                    }
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("ico", R.mipmap.img_user);
                                    map.put("title", title);
                                    map.put("num", eqipment.getString("num"));
                                    operatorData.add(map);
                                }
                                operatorAdapter = new SimpleAdapter(
                                        me,
                                        operatorData,
                                        R.layout.item_statistics,
                                        new String[]{"title", "ico", "num"},
                                        new int[]{R.id.txt_name, R.id.img_ico, R.id.txt_tip});
                                operatorList.setAdapter(operatorAdapter);
                                ListViewHelper.setListViewHeight(me, operatorList, 50);

                                // Runs after both lists are rebuilt, so an empty equipment or
                                // driver array hides its whole section.
                                updateListVisibility();
                            } else {
                                //failed
                                MessageDialog.show(me, "错误", response.getString("msg"), "确定", null);
                                // The lists keep their previous contents here, and
                                // updateListVisibility shows or hides sections to match them.
                                statusBox.setVisibility(View.VISIBLE);
                                updateListVisibility();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse error, including one thrown after deviceData was already
                            // rebuilt, is reported the same way as a network failure, with the
                            // retry dialog.
                            showNetworkError();
                            updateListVisibility();
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        // Unlike the catch above, request failures do not call
                        // updateListVisibility, so section visibility stays as it was.
                        showNetworkError();
                    }
                });
    }

    /**
     * deviceData and operatorData must never be null here. They are first assigned in
     * initDatas(parameter), before any request.
     */
    private void updateListVisibility() {
        // Visibility is set in both directions, so a section hidden by an empty load reappears
        // when a later load brings rows.
        if (deviceData.isEmpty()) {
            deviceBox.setVisibility(View.GONE);
        } else {
            deviceBox.setVisibility(View.VISIBLE);
        }

        if (operatorData.isEmpty()) {
            driverBox.setVisibility(View.GONE);
        } else {
            driverBox.setVisibility(View.VISIBLE);
        }
    }

    private void showNetworkError() {
        // Retry re-enters loadData, which hides statusBox again; cancel closes the activity. Each
        // failure opens a new dialog.
        statusBox.setVisibility(View.VISIBLE);
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadData();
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
        // loadData and initDatas(parameter) use these views, so they must be looked up before
        // either runs.
        boxBody = (RelativeLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        finishTaskText = (TextView) findViewById(R.id.txt_finishTask);
        errorTaskText = (TextView) findViewById(R.id.txt_errorTask);
        scrapTaskText = (TextView) findViewById(R.id.txt_scrapTask);
        deviceBox = (LinearLayout) findViewById(R.id.box_device);
        deviceList = (ListView) findViewById(R.id.list_device);
        driverBox = (LinearLayout) findViewById(R.id.box_driver);
        operatorList = (ListView) findViewById(R.id.list_operator);
        statusBox = (LinearLayout) findViewById(R.id.box_status);
    }

    @Override
    public void initDatas(DataBundle parameter) {
        deviceData = new ArrayList<>();
        operatorData = new ArrayList<>();

        // Extras are read with the keys pojId and scid; a missing extra leaves the field null.
        projectId = getIntent().getStringExtra("pojId");
        scId = getIntent().getStringExtra("scid");
        isBuilding = getIntent().getBooleanExtra("isBuilding", false);
        // In client mode no request is made: both lists get three fixed sample rows each,
        // updateListVisibility is not called so sections keep their layout visibility, and the
        // three count texts are left unset.
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
            deviceData = new ArrayList<>();

            Map<String, Object> map = new HashMap<>();
            map.put("ico", R.mipmap.ico_device);
            // Sample rows use the same keys as parsed rows, so the same item layout and adapter
            // mapping apply.
            map.put("title", "GU001");
            map.put("num", "6");
            deviceData.add(map);

            map = new HashMap<>();
            map.put("ico", R.mipmap.ico_group_bice);
            map.put("title", "GU002");
            map.put("num", "8");
            deviceData.add(map);

            map = new HashMap<>();
            map.put("ico", R.mipmap.ico_device);
            map.put("title", "GU003");
            map.put("num", "12");
            deviceData.add(map);

            deviceAdapter = new SimpleAdapter(
                    me,
                    deviceData,
                    R.layout.item_statistics,
                    new String[]{"title", "ico", "num"},
                    new int[]{R.id.txt_name, R.id.img_ico, R.id.txt_tip});
            deviceList.setAdapter(deviceAdapter);
            ListViewHelper.setListViewHeight(me, deviceList, 50);

            operatorData = new ArrayList<>();

            map = new HashMap<>();
            map.put("ico", R.mipmap.img_user);
            map.put("title", "张三");
            map.put("num", "8");
            operatorData.add(map);

            map = new HashMap<>();
            map.put("ico", R.mipmap.img_user);
            map.put("title", "李四");
            map.put("num", "7");
            operatorData.add(map);

            map = new HashMap<>();
            map.put("ico", R.mipmap.img_user);
            map.put("title", "王五");
            map.put("num", "15");
            operatorData.add(map);

            operatorAdapter = new SimpleAdapter(
                    me,
                    operatorData,
                    R.layout.item_statistics,
                    new String[]{"title", "ico", "num"},
                    new int[]{R.id.txt_name, R.id.img_ico, R.id.txt_tip});
            operatorList.setAdapter(operatorAdapter);
            ListViewHelper.setListViewHeight(me, operatorList, 50);
        } else {
            // Any other mode fetches live data through loadData.
            loadData();
        }


    }

    @Override
    public void setEvents() {
        // The back button closes the activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
