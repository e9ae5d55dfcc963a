/*
 * Lets the user check idle pile machines and add them to a project. loadEquipment fetches the
 * machines for the stored user id into three parallel lists and shows the names as checkable rows.
 * It closes the screen if there are no machines or the server refuses the request. Each row click
 * runs collectSelection, which rebuilds selectedIds from the checked rows, and the finish button
 * posts those ids together with the company and project ids through submitInvite. In client mode a
 * fixed list is bound locally and nothing is fetched. Each of the two requests has its own
 * retry-or-cancel dialog.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.api.ListViewHelper;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.activity_invite_device)
public class InviteDeviceActivity extends BaseActivity {

    private ListView deviceList;
    /**
     * All three lists are filled from the same response item at each index, so position i in each
     * list is the same machine and matches row i of the list view. Only the names are displayed.
     */
    private List<String> equipmentNames,equipmentIds,equipmentNumbers;
    private ArrayAdapter<String> adapter;
    private LinearLayout finishButton;
    /**
     * Ids of the checked rows joined by "@", or an empty string when no row is checked. It is null
     * until collectSelection first runs.
     */
    private String selectedIds;
    private String projectId;
    private String companyId;

    private LinearLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private TextView introText;

    /**
     * Sends whatever selectedIds held when this was called. Only collectSelection sets it, and
     * that runs on item clicks and after the client-mode sample rows are checked.
     */
    private void submitInvite(){
        // The wait dialog is dismissed in every outcome: directly when a response arrives, and
        // through showNetworkError on exceptions and transport errors.
        WaitDialog.show(me, "请稍候...");
        Parameter params = new Parameter()
                .add("scid",companyId)
                .add("meid",selectedIds)
                .add("projectid",projectId);
        ApiClient.postSigned(me, "index.php/project/index/add_project_equipment", params, new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject json) {
                WaitDialog.dismiss();
                try {
                    if (json.getInt("status") == 0) {
                        MessageDialog.show(me,"成功","已成功添加桩机","确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    } else {
                        // A refused request only shows the message. The screen stays open with the
                        // selection intact, so it can be changed and sent again.
                        MessageDialog.show(me,"错误",json.getString("msg"),"确定", null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showNetworkError();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showNetworkError();
            }
        });
    }

    private void showNetworkError(){
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry resends the same selectedIds, because nothing on this path collects the
                // selection again.
                submitInvite();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    // Joins the ids of all checked devices with "@"
    private void collectSelection(){
        selectedIds="";
        // Worked example: if rows 0 and 2 are checked with ids "7" and "9", the result is "7@9".
        // With no row checked the result stays an empty string, and submitInvite still sends it.
        for(int i=0;i<equipmentIds.size();i++){
            if(deviceList.isItemChecked(i)){
                if(selectedIds.isEmpty()){
                    selectedIds=equipmentIds.get(i);
                }else {
                    selectedIds+="@"+equipmentIds.get(i);
                }
            }
        }
        log(">>>选择："+selectedIds);
    }

    private void showLoadError(){
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", (dialog, which) -> {
            loadEquipment();
        }, "取消", (dialog, which) -> {
            finish();
        });
    }

    private void loadEquipment(){
        // The machine list is requested under the logged-in user's uid from preferences, sent as
        // "scid", not under the companyId from the intent.
        ApiClient.postSigned(me, "index.php/equipment/Index/leisure_list", new Parameter().add("scid",""+Preferences.getInstance().getInt(me,"user","uid")), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    if (json.getInt("status") == 0) {
                        JSONArray data=json.getJSONObject("data").getJSONArray("list");
                        // All three lists are replaced with new objects on each load, so their
                        // contents come only from the latest response.
                        equipmentNames=new ArrayList<>();
                        equipmentIds=new ArrayList<>();
                        equipmentNumbers=new ArrayList<>();
                        for(int i=0;i<data.length();i++){
                            JSONObject item=data.getJSONObject(i);
                            equipmentNames.add(item.getString("equipment_name"));
                            equipmentIds.add(item.getString("id"));
                            equipmentNumbers.add(item.getString("equipment_number"));
                        }
                        if(adapter==null) {
                            adapter = new ArrayAdapter<>(me, R.layout.item_check, equipmentNames);
                            deviceList.setAdapter(adapter);
                        }else adapter.notifyDataSetChanged();
                        ListViewHelper.setListViewHeight(me, deviceList, 50);
                        // An empty result is still bound to the list first; the dialog then closes
                        // the screen once it is confirmed.
                        if(data.length()==0){
                            MessageDialog.show(me,"错误","您目前没有闲置桩机可供使用","确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                        }
                    } else {
                        // A refused request closes the screen after the message, unlike
                        // submitInvite, which keeps the screen open.
                        MessageDialog.show(me,"错误",json.getString("msg"),"知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parse failures and transport errors both lead to the same retry, which
                    // reloads the whole list.
                    showLoadError();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                showLoadError();
            }
        });
    }

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        moreButton = findViewById(R.id.btn_more);
        introText=findViewById(R.id.txt_introduce);

        deviceList = findViewById(R.id.list_addDevice);
        finishButton = findViewById(R.id.btn_finish);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        projectId=getIntent().getStringExtra("pojId");
        companyId=getIntent().getStringExtra("scid");
        // Client mode binds the sample rows directly and never calls loadEquipment, so
        // equipmentNames and equipmentNumbers stay null.
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
            // Fixed sample entries instead of loading from the server
            List<String> items = new ArrayList<>();
            items.add("UA001");
            items.add("UA002");
            items.add("UA003");
            // The sample names stand as their ids, so the checked rows can be collected
            equipmentIds = items;
            adapter = new ArrayAdapter<String>(me, R.layout.item_check, items);
            deviceList.setAdapter(adapter);
            // The first sample entry starts out checked, and selected.
            deviceList.setItemChecked(0,true);
            collectSelection();
            ListViewHelper.setListViewHeight(me, deviceList, 50);
        } else {
            loadEquipment();
        }
    }

    @Override
    public void setEvents() {
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Refreshes the rows so the check marks redraw, then rebuilds selectedIds from the
                // checked state the ListView holds after the click. This keeps the selection in
                // step with every click.
                adapter.notifyDataSetChanged();
                collectSelection();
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
                submitInvite();
            }
        });
    }
}
