/*
 * Shows a project's notices in a pull-to-refresh list, loading them page by page from the notice
 * endpoint through ApiClient.postSigned. Each page's rows are appended to extraRows, which is held
 * by the host ProjectActivity, and are bound through a SimpleAdapter. currentPage moves forward
 * after each successful response. Pulling down clears the rows, drops the adapter and restarts at
 * page 1. Pulling up is enabled only while the server reports more pages, and it requests the next
 * page. onResume rebinds any rows already held, then requests the current page, and a status box
 * shows when no rows exist.
 */
package com.alrovio.cloudpiling.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.dialog.v2.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@Level(level = R.layout.fragment_notice)
public class NoticeFragment extends BaseFragment {

    /**
     * Page number the next request asks for. It starts at 1, goes up by one after each successful
     * response and goes back to 1 on a pull-down refresh.
     */
    private int currentPage = 1;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private PullToRefreshListView noticeList;
    private SimpleAdapter adapter;
    /**
     * Empty-state box. It is hidden while a request is out, and afterwards it is shown only when
     * no rows are held.
     */
    private LinearLayout statusBox;

    /**
     * Requests page currentPage for the activity's projectId. The success path and the error path
     * both end the refresh indicator, so the list is never left in its pulling state.
     */
    private void loadNotices() {
        statusBox.setVisibility(View.GONE);
        ApiClient.postSigned(activity,
                "index.php/project/Publics/notice",
                new Parameter()
                        .add("projectid", ((ProjectActivity) activity).projectId)
                        .add("page", currentPage + ""),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject json) {
                        noticeList.onRefreshComplete();
                        try {
                            // Status 0 is the success case, and it also clears the activity's
                            // new-message marker. Any other status shows the server's msg in a
                            // dialog and the error toast once that dialog is dismissed, and
                            // currentPage stays unchanged.
                            if (json.getInt("status") == 0) {
                                ((ProjectActivity) activity).setNewMessageVisible(false);
                                JSONArray noticeArr = json.getJSONObject("data").getJSONArray("list");
                                // The row list lives on the activity and can be null before the
                                // first response, so it is created here before anything is
                                // appended.
                                if (((ProjectActivity) activity).extraRows == null) {
                                    ((ProjectActivity) activity).extraRows = new ArrayList<>();
                                }

                                // An empty page appends nothing and leaves the adapter untouched,
                                // but the status box, the paging mode and currentPage are still
                                // updated below.
                                if (noticeArr.length() != 0) {
                                    for (int i = 0; i < noticeArr.length(); i++) {
                                        JSONObject object = noticeArr.getJSONObject(i);
                                        Map<String, Object> map = new HashMap<>();
                                        // These keys must match the from-array of the
                                        // SimpleAdapter. director is always empty, and count is
                                        // read as a string for the info field.
                                        map.put("company", object.getString("title"));
                                        map.put("director", "");
                                        map.put("time", object.getString("create_time"));
                                        map.put("info", object.getString("count"));
                                        ((ProjectActivity) activity).extraRows.add(map);
                                    }

                                    // After a pull-down refresh, extraRows is a brand-new list and
                                    // adapter is null, so a new adapter has to wrap that list.
                                    // Otherwise the existing adapter already wraps the same list
                                    // and only needs notifying.
                                    if (adapter == null) {
                                        adapter = new SimpleAdapter(activity, ((ProjectActivity) activity).extraRows, R.layout.card_notice,
                                                new String[]{
                                                        "company",
                                                        "director",
                                                        "time",
                                                        "info"
                                                },
                                                new int[]{
                                                        R.id.txt_companyName,
                                                        R.id.txt_director,
                                                        R.id.txt_time,
                                                        R.id.txt_info
                                                }
                                        );
                                        noticeList.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }


                                }
                                updateStatusVisibility();
                                JSONObject hasnext = json.getJSONObject("data").getJSONObject("hasnext");
                                // Pull-up loading stays on only while pages remain. For example,
                                // current_page 1 of total 3 gives BOTH, and 3 of 3 gives
                                // PULL_FROM_START.
                                if (hasnext.getInt("current_page") < hasnext.getInt("total")) {
                                    noticeList.setMode(PullToRefreshBase.Mode.BOTH);
                                } else {
                                    noticeList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                                currentPage++;
                            } else {
                                MessageDialog.show(activity, "错误", json.getString("msg"), "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showLoadError();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Missing keys or wrong types in the JSON end up here, and they get
                            // the same toast as a network failure.
                            e.printStackTrace();
                            showLoadError();
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        noticeList.onRefreshComplete();
                        showLoadError();
                    }
                });
    }

    /**
     * Reads the activity's row list directly, so loadNotices must have created that list before
     * this is called.
     */
    private void updateStatusVisibility() {
        if (((ProjectActivity) activity).extraRows.isEmpty()) {
            statusBox.setVisibility(View.VISIBLE);
        } else {
            statusBox.setVisibility(View.GONE);
        }
    }

    private void showLoadError() {
        toast("网络异常，无法获取公告");
    }

    @Override
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        noticeList = (PullToRefreshListView) findViewById(R.id.list_notice);
        statusBox = (LinearLayout) findViewById(R.id.box_status);
    }

    @Override
    public void initDatas() {

    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        noticeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down discards every held row and the adapter bound to them, then reloads
                // from page 1.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    log("下拉刷新");
                    ((ProjectActivity) activity).extraRows = new ArrayList<>();
                    adapter = null;
                    currentPage = 1;
                    loadNotices();
                }

                // Pull-up simply asks for currentPage, which already points one past the last page
                // loaded.
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    log("上拉加载");
                    loadNotices();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Rows already held on the activity are shown at once through a new adapter, before the
        // network reply arrives.
        if (!((ProjectActivity) activity).extraRows.isEmpty()) {
            adapter = new SimpleAdapter(activity, ((ProjectActivity) activity).extraRows, R.layout.card_notice,
                    new String[]{
                            "company",
                            "director",
                            "time",
                            "info"
                    },
                    new int[]{
                            R.id.txt_companyName,
                            R.id.txt_director,
                            R.id.txt_time,
                            R.id.txt_info
                    }
            );
            noticeList.setAdapter(adapter);
        }

        // Each resume also requests currentPage, and the rows it returns are appended to those
        // already held.
        loadNotices();
        super.onResume();
    }
}
