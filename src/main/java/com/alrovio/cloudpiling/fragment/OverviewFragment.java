/*
 * Shows the user's projects on the main screen and opens one on tap. The list is kept in
 * MainActivity.projectList, shared with the host. The raw JSON is kept in
 * MainActivity.overviewText and in the "cache"/"overview" preference. initDatas draws from the
 * cached text when there is any. onResume refreshes the adapter from the shared list and then
 * always calls fetchOverview, as does pull-from-start. fetchOverview reparses only when the
 * response's hash differs from the cached text's; otherwise it only updates the empty-state box.
 * parseOverview rebuilds the shared list, the new-message badge, the adapter and both caches from
 * one response.
 */
package com.alrovio.cloudpiling.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.adapter.OverviewAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.model.ConfigBuilder;
import com.alrovio.cloudpiling.model.Insets;
import com.alrovio.cloudpiling.model.Rgb;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Level(level = R.layout.fragment_overview)
public class OverviewFragment extends BaseFragment {
    
    private TextView titleText;
    /**
     * Empty-state view: shown when the list is null or empty, or when the response has no
     * data.list; hidden while a fetch is in flight.
     */
    private LinearLayout statusBox;
    
    /**
     * Replaced on every successful parse; onResume reuses it through notifyDataSetChanged when
     * both it and the list's adapter are set.
     */
    private OverviewAdapter adapter;
    private PullToRefreshListView listView;
    
    @Override
    public void initViews() {
        titleText = (TextView) findViewById(R.id.txt_title);
        listView = (PullToRefreshListView) findViewById(R.id.list_allProject);
        statusBox = (LinearLayout) findViewById(R.id.box_status);
    }
    
    @Override
    public void initDatas() {
        if (CPApplication.getMode() != CPApplication.MODE_CLIENT) {
            // Thread.run() is called directly, so no thread is started and the body runs
            // synchronously on the caller's thread, which is why it can touch statusBox.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // With no cached text nothing is drawn here; the list first appears after
                    // onResume's fetch.
                    if (!((MainActivity) activity).overviewText.isEmpty()) {
                        statusBox.setVisibility(View.GONE);
                        try {
                            // A cache that fails to parse is only logged; the later fetch replaces
                            // it.
                            parseOverview(new JSONObject(((MainActivity) activity).overviewText));
                        } catch (Exception e) {
                            log(">>>总览cache载入失败");
                            e.printStackTrace();
                        }
                    }
                }
            }).run();
        }
    }
    
    @Override
    public void setEvents() {
        listView.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
                // Only pull-from-start fetches; pull-from-end only logs.
                if (refreshView.getCurrentMode() == com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START) {
                    log("下拉刷新");
                    fetchOverview();
                }
                if (refreshView.getCurrentMode() == com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END) {
                    log("上拉加载");
                }
            }
        });
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Tapping while the shared list is empty triggers a fetch instead of
                        // opening a project.
                        if (((MainActivity) activity).projectList.isEmpty()) {
                            fetchOverview();
                        } else {
                            // The refreshable ListView counts its header as position 0, so row
                            // position 1 maps to projectList index 0. Role id 7 is refused here.
                            if (((MainActivity) activity).projectList.get(position - 1).getRole().getRoleId() == 7) {
                                MessageDialog.show(activity, "提示", "访客身份无法进入项目，请联系创建者为您分配权限", "知道了", null);
                            } else {
                                // Most extras are sent as strings through "" + concatenation; only
                                // isBuilding (boolean) and read (int) keep their types.
                                startActivity(new Intent(activity, ProjectActivity.class)
                                        .putExtra("roleId", "" + ((MainActivity) activity).projectList.get(position - 1).getRole().getRoleId())
                                        .putExtra("pojId", "" + ((MainActivity) activity).projectList.get(position - 1).getId())
                                        .putExtra("pojName", "" + ((MainActivity) activity).projectList.get(position - 1).getName())
                                        .putExtra("subcontractorId", "" + ((MainActivity) activity).projectList.get(position - 1).getRole().getSubcontractorId())
                                        .putExtra("isBuilding", true)
                                        .putExtra("isAdmin", "" + ((MainActivity) activity).projectList.get(position - 1).getRole().getIsAdmin())
                                        .putExtra("read", ((MainActivity) activity).projectList.get(position - 1).getRead()));
                            }
                        }
                    }
                });
    }
    
    private void parseOverview(JSONObject response) {
        try {
            // Any status other than 0 shows the server message and finishes the host activity once
            // it is acknowledged.
            if (response.getInt("status") == 0) {
                JSONArray projects = null;
                try {
                    // A response with no data or no list shows the empty-state box and returns
                    // before the shared list or caches are touched.
                    projects = response.getJSONObject("data").getJSONArray("list");
                } catch (JSONException e) {
                    statusBox.setVisibility(View.VISIBLE);
                    return;
                }

                log(">>>initOverView -> list.size = " + projects.length());
                //工程列表
                ((MainActivity) activity).projectList = new ArrayList<>();
                if (projects.length() != 0) {
                    ((MainActivity) activity).setNewMessageVisible(false);
                    for (int i = 0; i < projects.length(); i++) {
                        JSONObject item = projects.getJSONObject(i);
                        ((MainActivity) activity).projectList.add(new ConfigBuilder()
                                .setId(item.getInt("id"))                               //工程id
                                .setName(item.getString("name"))                        //名称
                                .setIntro(item.getString("intro"))                      //简介
                                .setIcon(item.getString("icon"))                        //图标
                                .setBackground(item.getInt("background"))               //背景
                                .setBackgroundUrl(item.getString("background_url"))     //背景地址
                                .setProvinceId(item.getInt("province"))                 //省份ID
                                .setCityId(item.getInt("city"))                         //城市ID
                                .setCountyId(item.getInt("county"))                     //区县ID
                                .setAddress(item.getString("address"))                  //地址
                                .setCompanyName(item.getString("c_name"))               //建设单位
                                .setCompanyId(item.getInt("c_id"))                      //建设单位id
                                .setStartTime(item.getString("c_time"))                 //开工时间
                                .setFinishTime(item.getString("finish_time"))           //竣工时间
                                .setEndTime(item.getString("end_time"))                 //施工截止
                                .setStage(item.getInt("stage"))                         //工程状态
                                .setStatus(item.getInt("status"))                       //桩位信息锁定状态
                                .setRead(item.getInt("read"))                           //消息状态
                                .setRole(new Rgb()
                                        .setRoleId(item.getJSONObject("role").getInt("role_id")) //角色id，7为访客
                                        .setSubcontractorId(item.getJSONObject("role").getInt("subcontractor_id")) //施工单位id
                                        .setIsAdmin(item.getJSONObject("role").getInt("is_admin"))) //是否为管理员
                                .setStatistics(new Insets()
                                        .setAll(item.getJSONObject("statistics").getInt("all"))
                                        .setNotStarted(item.getJSONObject("statistics").getInt("without"))
                                        .setFinished(item.getJSONObject("statistics").getInt("already"))
                                        .setLocked(item.getJSONObject("statistics").getInt("lock"))
                                        .setAbnormal(item.getJSONObject("statistics").getInt("abnormity"))
                                        .setDiscarded(item.getJSONObject("statistics").getInt("discard"))
                                        .setBuilding(item.getJSONObject("statistics").getInt("underway"))
                                        .setRatio(item.getJSONObject("statistics").getInt("ratio"))));
                        if (item.getInt("read") != 0)
                            ((MainActivity) activity).setNewMessageVisible(true);
                    }
                }
                // A new adapter is built around the new list, since the list object was replaced.
                adapter = new OverviewAdapter(activity, ((MainActivity) activity).projectList);
                listView.setAdapter(adapter);
                // The same text goes to the preference and to overviewText; fetchOverview compares
                // later responses against overviewText.
                Preferences.getInstance().setString(activity, "cache", "overview", response.toString());
                ((MainActivity) activity).overviewText = response.toString();
                updateEmptyState();
            } else {
                MessageDialog.show(activity, "错误", response.getString("msg"), "知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            showLoadError();
        }
    }
    
    private void fetchOverview() {
        // Hides the empty state while loading; parseOverview or updateEmptyState sets it again on
        // success.
        statusBox.setVisibility(View.GONE);
        ApiClient.postSigned(activity,
                "index.php/project/publics/project_list",
                new Parameter(),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Ends the pull indicator on both the response and error paths.
                        listView.onRefreshComplete();
                        try {
                            log(">>>response.hashCode()=" + response.toString().hashCode() +
                                    "\ncache.overview=" + ((MainActivity) activity).overviewText.hashCode());
                            // The same response text gives the same String hash, so an unchanged
                            // response keeps the current list and adapter and only re-checks the
                            // empty state.
                            if (response.toString().hashCode() != ((MainActivity) activity).overviewText.hashCode()) {
                                parseOverview(response);
                            } else {
                                updateEmptyState();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showLoadError();
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        listView.onRefreshComplete();
                        showLoadError();
                    }
                }
        );
    }
    
    /**
     * Checks null first because projectList is unset until a parse has run.
     */
    private void updateEmptyState() {
        if (((MainActivity) activity).projectList == null || ((MainActivity) activity).projectList.isEmpty()) {
            statusBox.setVisibility(View.VISIBLE);
        } else {
            statusBox.setVisibility(View.GONE);
        }
    }
    
    private void showLoadError() {
        toast("加载数据异常，请检查网络");
    }
    
    @Override
    public void onResume() {
        // Shows whatever list the host already holds before fetching: it refreshes the existing
        // adapter if one is attached, or builds one if not.
        if (((MainActivity) activity).projectList != null && ((MainActivity) activity).projectList.size() != 0) {
            if (listView.getRefreshableView().getAdapter() != null && adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new OverviewAdapter(activity, ((MainActivity) activity).projectList);
                listView.setAdapter(adapter);
            }
        }
        // Runs on every resume, so coming back from ProjectActivity reloads the overview.
        fetchOverview();
        super.onResume();
    }
}
