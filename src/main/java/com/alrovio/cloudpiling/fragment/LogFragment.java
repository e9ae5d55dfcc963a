/*
 * Shows a project's pile logs as a paged list pulled from a signed POST, keeping the rows in the
 * hosting activity's shared dataRows list rather than in the fragment. onResume shows any rows
 * already held again and requests the page in page, and pulling from the end requests the next
 * one. Pulling from the start drops the rows, the adapter and the counter before loading page 1.
 * Each reply is flattened into one header row (type 1, holding the date key) followed by one entry
 * row (type 0) per log under that key. The pull mode is switched after each successful reply so
 * pulling from the end is offered only while more pages remain.
 */
package com.alrovio.cloudpiling.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.activity.LogSearchActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.adapter.LogAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.dialog.v2.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every access to activity below casts it to ProjectActivity, so this fragment can only be hosted
 * by that activity; any other host throws ClassCastException on first use.
 */
@Level(level = R.layout.fragment_logs)
public class LogFragment extends BaseFragment {
    
    private ImageView btnBack;
    private TextView txtTitle;
    private ImageView btnSearch;
    private PullToRefreshListView logList;
    private LinearLayout statusBox;
    
    /**
     * Null means the next successful reply creates a LogAdapter over dataRows and sets it on the
     * list; otherwise that reply only calls notifyDataSetChanged.
     */
    private LogAdapter adapter;
    /**
     * Next page to request; starts at 1, goes up by one after each fully parsed reply and is set
     * back to 1 by a pull from the start.
     */
    private int page = 1;
    
    @Override
    public void initViews() {
        btnBack = (ImageView) findViewById(R.id.btn_back);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        btnSearch = (ImageView) findViewById(R.id.btn_search);
        logList = (PullToRefreshListView) findViewById(R.id.list_logs);
        statusBox = (LinearLayout) findViewById(R.id.box_status);
    }
    
    @Override
    public void initDatas() {
    
    }
    
    @Override
    public void setEvents() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        
        logList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Both checks read the current mode, so a pull from the start resets the state and
                // loads, while a pull from the end appends the next page without resetting.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    log("下拉刷新");
                    ((ProjectActivity) activity).dataRows = new ArrayList<>();
                    // With the adapter cleared, the next reply builds a new adapter over the new
                    // list just stored in dataRows.
                    adapter = null;
                    page = 1;
                    loadLogs();
                }
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    log("上拉加载");
                    loadLogs();
                }
            }
        });
        
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, LogSearchActivity.class).putExtra("pojId", ((ProjectActivity) activity).projectId));
            }
        });
    }
    
    @Override
    public void onResume() {
        // In MODE_CLIENT nothing is rebound or loaded here.
        if (CPApplication.getMode() != CPApplication.MODE_CLIENT) {
            // Rows kept in the activity from earlier loads are shown at once, before the reply for
            // the next page arrives.
            if (!((ProjectActivity) activity).dataRows.isEmpty()) {
                adapter = new LogAdapter(activity, ((ProjectActivity) activity).dataRows);
                logList.setAdapter(adapter);
            }
            loadLogs();
        }
        super.onResume();
    }
    
    private void loadLogs() {
        // The empty-state box is hidden while a request runs; every reply path that ends in
        // updateEmptyState decides whether it comes back.
        statusBox.setVisibility(View.GONE);
        // Sends the project id and the current page as strings; the reply arrives in one of the
        // two listeners below.
        ApiClient.postSigned(activity, "index.php/project/pole/pole_log",
                new Parameter()
                        .add("projectid", ((ProjectActivity) activity).projectId)
                        .add("page", page + ""),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // Called before any parsing, so the refresh indicator stops whatever the
                        // outcome of this reply.
                        logList.onRefreshComplete();
                        // The rows held before this reply; a reply that fails midway takes its own
                        // rows out again, so the list keeps what its adapter was told of.
                        final int held = ((ProjectActivity) activity).dataRows == null ? 0 : ((ProjectActivity) activity).dataRows.size();
                        try {
                            // A status of 0 is taken as success; any other status shows the
                            // server's msg, and the dialog's button then shows the network toast
                            // and the empty state.
                            if (json.getInt("status") == 0) {
                                // Creates the list if the activity has none, so the appends below
                                // always have a target.
                                if (((ProjectActivity) activity).dataRows == null)
                                    ((ProjectActivity) activity).dataRows = new ArrayList<>();
                                JSONObject jsonList;
                                try {
                                    // If data or data.list is missing, the reply is treated as
                                    // having no rows: page and the pull mode stay as they are.
                                    jsonList = json.getJSONObject("data").getJSONObject("list");
                                } catch (Exception e) {
                                    updateEmptyState();
                                    return;
                                }
                                if (jsonList != null) {
                                    Iterator<String> iterator = jsonList.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        // Each key under list maps to an array of logs; the key
                                        // itself becomes the header row's date.
                                        JSONArray currList = jsonList.getJSONArray(key);
                                        Map<String, Object> itemMap = new HashMap<>();
                                        itemMap.put("type", 1);
                                        itemMap.put("date", key);
                                        ((ProjectActivity) activity).dataRows.add(itemMap);
                                        for (int i = 0; i < currList.length(); i++) {
                                            JSONObject log = currList.getJSONObject(i);
                                            String stage = "--";
                                            // Stage 1, 3 and 4 each get their own label; any other
                                            // stage keeps "--".
                                            switch (log.getInt("stage")) {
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
                                            Map<String, Object> item = new HashMap<>();
                                            item.put("type", 0);
                                            item.put("title", log.getString("pole_number"));
                                            // A log of type 2 takes the marked label whatever its
                                            // stage, since this check runs after the switch.
                                            if (log.getInt("type") == 2) // 标记类型
                                                stage = "标记完成";
                                            item.put("tip", stage);
                                            // All fields are read with getString, so a log missing
                                            // any of these keys throws. That sends the whole
                                            // response to showNetworkError, after the rows
                                            // appended from it are removed.
                                            item.put("startTime", log.getString("start_time") + " 起");
                                            item.put("endTime", log.getString("end_time") + " 止");
                                            item.put("info", "设备：" + log.getString("equipment_name") + "  \n" +
                                                    "机手：" + log.getString("driver_name") + "\n" +
                                                    "分包商：" + log.getString("company_name") + "\n" +
                                                    "偏差：" + log.getString("offset") + "\n" +
                                                    "用时：" + log.getString("time") + "\n" +
                                                    "计划制定人：" + log.getString("plan_name") + "\n" +
                                                    "备注：" + log.getString("remark"));
                                            ((ProjectActivity) activity).dataRows.add(item);
                                        }
                                    }
                                    // Runs only once a list object was read, so a reply whose list
                                    // has no keys still binds or refreshes the adapter.
                                    if (adapter == null) {
                                        adapter = new LogAdapter(activity, ((ProjectActivity) activity).dataRows);
                                        logList.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                                updateEmptyState();
                                // Example: current_page 2 and total 3 allow pulling both ways;
                                // current_page 3 and total 3 allow only pulling from the start. A
                                // missing hasnext throws into the catch below, so page is not
                                // advanced.
                                JSONObject pager = json.getJSONObject("data").getJSONObject("hasnext");
                                if (pager.getInt("current_page") < pager.getInt("total")) {
                                    logList.setMode(PullToRefreshBase.Mode.BOTH);
                                } else {
                                    logList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                                // Reached only when every step above succeeded, so a failed reply
                                // asks for the same page again next time.
                                page += 1;
                            } else {
                                MessageDialog.show(activity, "错误", json.getString("msg"), "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showNetworkError();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            List<Map<String, Object>> rows = ((ProjectActivity) activity).dataRows;
                            // Example: with 10 rows held and a reply that added 6 rows before
                            // throwing, subList(10, 16) is cleared and the list is back to 10
                            // rows.
                            if (rows != null) rows.subList(held, rows.size()).clear();
                            showNetworkError();
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        // A failed request leaves rows and page as they were, so the next pull
                        // asks for the same page.
                        logList.onRefreshComplete();
                        showNetworkError();
                    }
                });
    }
    
    /**
     * Shows the status box only when no rows are held; dataRows must be non-null here.
     */
    private void updateEmptyState() {
        if (((ProjectActivity) activity).dataRows.isEmpty()) {
            statusBox.setVisibility(View.VISIBLE);
        } else {
            statusBox.setVisibility(View.GONE);
        }
    }
    
    /**
     * Used for request failures, reply parse failures and error statuses alike, so each of them
     * ends with the empty state updated.
     */
    private void showNetworkError() {
        toast("网络异常，无法获取日志");
        updateEmptyState();
    }
    
}
