/*
 * Shows a paged list of pile records for one project and one stage, and grows that list page by
 * page through pull-to-refresh. initDatas picks the title and the stage key from the "type" extra.
 * loadPage then posts project, stage and page number, and turns each dated group in the response
 * into a header row followed by one row per pile in records, which backs a LogAdapter. The page
 * counter, records and adapter are shared across calls: a pull from the top resets all three
 * before loading, while a pull from the bottom only loads the next page. Failures open a dialog
 * whose retry calls loadPage again and whose cancel closes the screen.
 */
package com.alrovio.cloudpiling.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.adapter.LogAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.activity_error_task)
public class ErrorTaskActivity extends BaseActivity {

    private PullToRefreshListView logList;
    /**
     * Rows shown by the list; each map has "type" 1 for a date header or 0 for a record. It is
     * null until the first successful response or the first pull from the top.
     */
    private List<Map<String, Object>> records;
    private LogAdapter adapter;
    /**
     * Next page number to request; it starts at 1 and advances only after a fully parsed response.
     */
    private int page = 1;
    private String taskType;
    private String projectId;
    private LinearLayout statusBox;

    private RelativeLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private String stageLabel;
    /**
     * Sent as "stage": "error" for type 3 and "abandon" for type 4.
     */
    private String statusKey;

    private void loadPage(){
        Parameter params = new Parameter()
                .add("projectid",projectId)
                .add("stage",statusKey)
                .add("page",page + "");
        ApiClient.postSigned(me, "index.php/project/pole/error_pole", params, new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject json) {
                // Ends the pull-to-refresh spinner before parsing, so it stops whether the
                // response succeeds or fails.
                logList.onRefreshComplete();
                // The rows held before this response; a response that fails midway takes its
                // own rows out again.
                final int held = records == null ? 0 : records.size();
                try {
                    if (json.getInt("status") == 0) {
                        if (records == null) records = new ArrayList<>();
                        JSONObject data = null;
                        try{
                            // A missing "data" or "list" object ends the handling here. The empty
                            // view is updated, and page and refresh mode stay as they were, so the
                            // same page is asked for next time.
                            data = json.getJSONObject("data").getJSONObject("list");
                        }catch (Exception e1){
                            updateEmptyView();
                            return;
                        }
                        if (data != null) {
                            Iterator<String> keys= data.keys();

                            // Each key of "list" is a date whose value is an array of records, so
                            // each header row is followed directly by its own records.
                            while (keys.hasNext()) {
                                String key=keys.next();
                                JSONArray value=data.getJSONArray(key);
                                // type 1 marks a date header row, type 0 a pile record row
                                Map<String, Object> headerRow = new HashMap<>();
                                headerRow.put("type", 1);
                                headerRow.put("date", key);
                                records.add(headerRow);
                                for (int i = 0; i < value.length(); i++) {
                                    JSONObject oneData = value.getJSONObject(i);

                                    String stage = "--";
                                    // Stage codes 1, 3 and 4 get a label; any other code shows
                                    // "--".
                                    switch (oneData.getInt("stage")) {
                                        case 1:
                                            stage = "已完成";
                                            break;
                                        case 3:
                                            stage = "异常";
                                            break;
                                        case 4:
                                            stage = "废弃";
                                            break;
                                    }
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("type", 0);
                                    map.put("title", oneData.getString("pole_number"));
                                    // A record of type 2 shows "标记完成" whatever its stage; for
                                    // example, stage 3 with type 2 shows that label, not "异常".
                                    if(oneData.getInt("type")==2){
                                        stage="标记完成";
                                    }
                                    map.put("tip", stage);
                                    map.put("startTime", oneData.getString("start_time") + " 起");
                                    map.put("endTime", oneData.getString("end_time") + " 止");
                                    // A missing field throws and goes to the catch below, which
                                    // removes the rows this response had added.
                                    map.put("info",
                                            "设备：" + oneData.getString("equipment_name") + "  \n" +
                                            "机手：" + oneData.getString("driver_name") + "\n" +
                                            "分包商：" + oneData.getString("company_name") + "\n" +
                                            "偏差：" + oneData.getString("offset") + "\n" +
                                            "用时：" + oneData.getString("time") + "\n" +
                                            "计划制定人：" + oneData.getString("plan_name") + "\n" +
                                            "备注：" + oneData.getString("remark")
                                    );
                                    records.add(map);
                                }
                            }
                            // The adapter is built once over the records list; later pages only
                            // add to that list and notify the adapter.
                            if (adapter == null) {
                                adapter = new LogAdapter(me, records);
                                logList.setAdapter(adapter);
                            } else adapter.notifyDataSetChanged();
                        }
                        updateEmptyView();
                        JSONObject pageData=json.getJSONObject("data").getJSONObject("hasnext");
                        // More pages remain while current_page is below total. For example, page 1
                        // of 3 enables pulling from the bottom; on the last page only pulling from
                        // the top stays enabled, so no load past the end can start.
                        if(pageData.getInt("current_page")<pageData.getInt("total")){
                            logList.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
                        }else {
                            logList.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        // Reached only after a full parse, so page 2 is requested next once page 1
                        // has loaded. A failed load leaves the counter as it is, so a retry asks
                        // for the same page.
                        page++;
                    } else {
                        // A non-zero status shows the server's message; confirming it leads on to
                        // the retry-or-cancel dialog.
                        MessageDialog.show(me,"错误",json.getString("msg"),"确定",(dialog, which) -> {
                            showNetworkError();
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (records != null) records.subList(held, records.size()).clear();
                    showNetworkError();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                // A transport error has added no rows, so nothing needs to be taken out here.
                logList.onRefreshComplete();
                showNetworkError();
            }
        });
    }

    private void updateEmptyView() {
        // Called only from the response path, where records has already been made non-null.
        if (records.isEmpty()) statusBox.setVisibility(View.VISIBLE);
        else statusBox.setVisibility(View.GONE);
    }

    /**
     * Retry calls loadPage again without resetting records, so the rows of earlier pages are kept.
     */
    private void showNetworkError(){
        // The status box is shown even while rows from earlier pages are still listed.
        statusBox.setVisibility(View.VISIBLE);
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", (dialog, which) -> {
            loadPage();
        }, "取消", (dialog, which) -> {
            finish();
        });
    }

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        moreButton = findViewById(R.id.btn_more);

        logList = findViewById(R.id.list_logs);
        statusBox=findViewById(R.id.box_status);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        taskType=getIntent().getStringExtra("type");
        projectId=getIntent().getStringExtra("pojId");
        // Type "3" and type "4" each set their own title and stage key; any other value closes the
        // screen.
        switch (taskType){
            case "3":
                titleText.setText("异常桩位详情");
                stageLabel="异常";
                statusKey="error";
                break;
            case "4":
                titleText.setText("废弃桩位详情");
                stageLabel="废弃";
                statusKey="abandon";
                break;
            default:
                finish();
                break;
        }

        // In client mode nothing is requested, so the list stays empty.
        if (CPApplication.getMode() != CPApplication.MODE_CLIENT) {
            loadPage();
        }
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(v -> {
            finish();
        });
        logList.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
                if (refreshView.getCurrentMode() == com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START) {
                    //下拉刷新做法
                    log("下拉刷新");
                    // A fresh list and a null adapter make the next response build a new
                    // LogAdapter, because the old adapter was built over the previous list object.
                    // Setting page to 1 restarts the paging.
                    records = new ArrayList<>();
                    adapter = null;
                    page = 1;
                    loadPage();
                }
                if (refreshView.getCurrentMode() == com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END) {
                    //上啦加载做法
                    log("上拉加载");
                    // Requests the page counter as the last success left it, and appends the rows
                    // of that page to the existing ones.
                    loadPage();
                }
            }
        });
    }
}
