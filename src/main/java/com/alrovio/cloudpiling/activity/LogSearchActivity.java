/*
 * Searches one project's pile logs by pole number and shows them in a paged list with
 * pull-to-refresh. The keyboard's search action and a pull-down set paging back to page 1, and a
 * pull-up asks for the next page. Both paths call loadLogs, which posts a signed request and adds
 * the parsed rows to logItems. The first successful response builds a LogAdapter over that same
 * list, so later responses only notify it. The status box shows when the list ends up empty or a
 * request fails.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.adapter.LogAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.dialog.v2.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.activity_log_search)
public class LogSearchActivity extends BaseActivity {
    
    private RelativeLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private EditText searchEdit;
    private ImageView moreButton;
    /**
     * Its mode decides whether a pull-up is offered. Each successful response sets it to BOTH
     * while the server reports more pages, and to pull-down only otherwise.
     */
    private PullToRefreshListView logList;
    private LinearLayout statusBox;
    /**
     * Read from the intent extra "pojId" and sent as "projectid" with every request.
     */
    private String projectId;
    private LogAdapter adapter;
    /**
     * The next page to request, counting from 1. It goes back to 1 for a new search or a
     * pull-down, and goes up by one only after a successful response, so a failed call retries the
     * same page.
     */
    private int page = 1;
    /**
     * Holds two kinds of row, told apart by the "type" key. Type 1 is a date header holding
     * "date". Type 0 is a log entry with title, tip, startTime, endTime and info. The adapter
     * reads this same list object.
     */
    private List<Map<String, Object>> logItems = new ArrayList<>();

    /**
     * A call for page 1 (a new search, a pull-down) starts from an empty list; a later page adds
     * its rows below. Each call sends the search field's current text as pole_number.
     */
    private void loadLogs() {
        // The status box stays hidden while a request runs. updateStatusView or showNetworkError
        // shows it again.
        statusBox.setVisibility(View.GONE);
        if (page == 1) {
            logItems.clear();
            // Without this notify, the list would keep drawing rows that clear() has just removed
            // until the response arrives.
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        ApiClient.postSigned(me, "index.php/project/pole/pole_log",
            new Parameter().add("projectid", this.projectId)
                .add("page", this.page + "")
                .add("pole_number", this.searchEdit.getText().toString()),
            new JsonResponseListener() {
                @Override
                public void onResponse(JSONObject resp) {
                    // Stops the refresh spinner before any parsing, so it stops on every outcome,
                    // including failures.
                    logList.onRefreshComplete();
                    // The rows held before this response; a response that fails midway takes its
                    // own rows out again.
                    final int held = logItems.size();
                    try {
                        if (resp.getInt("status") == 0) {
                            if (logItems == null) logItems = new ArrayList<>();
                            JSONObject list = null;
                            try {
                                // A response without data.list counts as no result. Only the
                                // status view is refreshed, and page, pull mode and adapter stay
                                // as they were.
                                list = resp.getJSONObject("data").getJSONObject("list");
                            } catch (Exception exception) {
                                updateStatusView();
                                return;
                            }
                            if (list != null) {
                                // Each key of list is a date whose array holds that day's entries.
                                // The rows come out as a header followed by its entries, in the
                                // order keys() returns them.
                                Iterator<String> it = list.keys();
                                while (it.hasNext()) {
                                    String key = it.next();
                                    JSONArray items = list.getJSONArray(key);
                                    Map<String, Object> item = new HashMap<>();
                                    item.put("type", 1);
                                    item.put("date", key);
                                    logItems.add(item);
                                    for (int i = 0; i < items.length(); i++) {
                                        JSONObject object = items.getJSONObject(i);
                                        String stageText = null;
                                        // Stage codes 1, 3 and 4 each get their own label, and any
                                        // other code shows "--".
                                        switch (object.getInt("stage")) {
                                            case 1:
                                                stageText = "已完成";
                                                break;
                                            case 3:
                                                stageText = "异常";
                                                break;
                                            case 4:
                                                stageText = "废弃";
                                                break;
                                            default:
                                                stageText = "--";
                                                break;
                                        }
                                        item = new HashMap<>();
                                        item.put("type", 0);
                                        item.put("title", object.getString("pole_number"));
                                        
                                        // An entry of type 2 shows the mark-complete label
                                        // whatever its stage, so this check must come after the
                                        // switch.
                                        if (object.getInt("type") == 2) {
                                            stageText = "标记完成";
                                        }
                                        
                                        item.put("tip", stageText);
                                        // getString throws on any missing field. That drops to the
                                        // outer catch, which removes this response's rows and
                                        // shows the network error.
                                        item.put("startTime", object.getString("start_time") + " 起");
                                        item.put("endTime", object.getString("end_time") + " 止");
                                        // The info text is built from seven fields: equipment,
                                        // driver, subcontractor, offset, time, planner and remark.
                                        // Each starts on its own line.
                                        item.put("info", "设备：" + object.getString("equipment_name")
                                            + "  \n机手：" + object.getString("driver_name")
                                            + "\n分包商：" + object.getString("company_name")
                                            + "\n偏差：" + object.getString("offset")
                                            + "\n用时：" + object.getString("time")
                                            + "\n计划制定人：" + object.getString("plan_name")
                                            + "\n备注：" + object.getString("remark")
                                        );
                                        logItems.add(item);
                                    }
                                }
    
                                // The adapter is created only once, on the first response that
                                // carries a list. It wraps logItems itself, so later loads only
                                // call notifyDataSetChanged.
                                if (adapter == null) {
                                    adapter = new LogAdapter(me, logItems);
                                    logList.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            }
    
                            updateStatusView();
                            
                            // Paging follows hasnext. For example, current_page 2 with total 3
                            // keeps BOTH so a pull-up can fetch page 3, while 3 of 3 leaves
                            // pull-down only. A missing hasnext throws into the catch below after
                            // rows were added.
                            JSONObject hasNext = resp.getJSONObject("data").getJSONObject("hasnext");
                            if (hasNext.getInt("current_page") < hasNext.getInt("total")){
                                logList.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.BOTH);
                            }else {
                                logList.setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
                            }
    
                            // Runs only after parsing and the mode update succeed.
                            page += 1;
                        } else {
                            // A nonzero status shows the server's msg. Confirming it then raises
                            // the network-error toast and status box, and logItems and page stay
                            // unchanged.
                            MessageDialog.show(me, "错误",
                                resp.getString("msg"),
                                "确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showNetworkError();
                                    }
                                });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logItems.subList(held, logItems.size()).clear();
                        showNetworkError();
                    }
                }
            },
            new ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    // A failed request leaves logItems and page as they were, so the next pull
                    // repeats the same page.
                    logList.onRefreshComplete();
                    showNetworkError();
                }
            }
        );
    }

    /**
     * Shows the empty-state box only when no rows remain, headers included.
     */
    private void updateStatusView() {
        if(logItems.isEmpty()) {
            statusBox.setVisibility(View.VISIBLE);
        } else {
            statusBox.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the status box even when earlier rows are still in the list.
     */
    private void showNetworkError() {
        toast("网络异常，无法获取日志");
        statusBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        searchEdit = findViewById(R.id.edit_search);
        moreButton = findViewById(R.id.btn_more);
        logList = findViewById(R.id.list_logs);
        statusBox = findViewById(R.id.box_status);
    }

    @Override
    public void initDatas(DataBundle bundle) {
        projectId = getIntent().getStringExtra("pojId");
    }

    @Override
    public void setEvents() {
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the search action starts a new search. Returning false leaves the event
                // unconsumed, so the editor also runs its default handling.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    page = 1;
                    loadLogs();
                }
                return false;
            }
        });
        
        logList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down asks for page 1 again; a pull-up asks for the next page.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    page = 1;
                }
                loadLogs();
            }
        });
        
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
