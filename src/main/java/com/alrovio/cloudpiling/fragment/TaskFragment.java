/*
 * Shows a project's pile tasks on two swipeable pages: plan groups from plan_list and poles under
 * construction from ongoing_pole, both requested through ApiClient.postSigned with the host
 * ProjectActivity's project and subcontractor ids. initViews binds the header views. initDatas
 * inflates both pages, fills them and sets up the ViewPager. setEvents adds tab, add-menu and
 * pull-to-refresh listeners, and onResume reloads both pages, so the page fields must exist by
 * then. Plan data lives in the host's items list, which loadPlanList replaces and updatePlanList
 * hands to a new CardAdapter. Ongoing rows live in ongoingItems here.
 */
package com.alrovio.cloudpiling.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.adapter.CardAdapter;
import com.alrovio.cloudpiling.activity.AddPointActivity;
import com.alrovio.cloudpiling.activity.AddWorkActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.InputCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.model.PileGroup;
import com.alrovio.cloudpiling.model.PileSession;
import com.alrovio.cloudpiling.model.PileStatus;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.dialog.MarkPoleFinishDialog;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;
import com.kongzue.dialog.v2.WaitDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment with two pages for a ProjectActivity: planned poles at index 0 and ongoing poles at
 * index 1. Every method casts activity to ProjectActivity, so hosting it in any other activity
 * throws ClassCastException.
 */
@Level(level = R.layout.fragment_task)
public class TaskFragment extends BaseFragment {
    
    /**
     * Header views bound in initViews. The two tab labels and their underline images are
     * recoloured by onPageSelected to mark the page in view, and btnAdd is hidden by initDatas
     * unless the role allows adding.
     */
    private ImageView btnBack;
    private LinearLayout btnTodayTask;
    private TextView txtTodayTask;
    private ImageView imgTodayTask;
    private LinearLayout btnBuildingTask;
    private TextView txtBuildingTask;
    private ImageView imgBuildingTask;
    private ImageView btnAdd;
    private ViewPager viewPager;

    /**
     * Both pages come from the same layout, so each has its own list_task list and box_status box,
     * found in the right page by calling findViewById on that page's view.
     */
    private View planPage;
    private View ongoingPage;
    /**
     * planAdapter is rebuilt from the host's items each time the plan page is shown.
     * ongoingAdapter is rebuilt over ongoingItems on each ongoing load or reset.
     */
    private CardAdapter planAdapter;
    private SimpleAdapter ongoingAdapter;
    private PullToRefreshListView planList;
    private PullToRefreshListView ongoingList;
    /**
     * A page's status box is hidden when a load starts and shown when that page has nothing to
     * list, the project is not building, or the load failed.
     */
    private LinearLayout planStatusBox;
    private LinearLayout ongoingStatusBox;
    /**
     * Ongoing rows. Each map holds the title, time, info and company keys that the SimpleAdapter
     * binds to txt_text, txt_time, txt_info and txt_company in card_task_working.
     */
    private List<Map<String, Object>> ongoingItems;
    
    /**
     * Page views in tab order, read by the PagerAdapter: plan page at index 0, ongoing page at
     * index 1.
     */
    private ArrayList<View> pageViews;

    /**
     * offer to retry deleting the pole after a network failure
     */
    private void showRetryDialog(final String planId, final String poleNumber) {
        // Same call as on each response path, paired with the WaitDialog.show call made before
        // the request.
        WaitDialog.dismiss();
        // The retry button calls deletePole again with the same plan id and pole number, so each
        // retry sends the whole request again and can come back here if it fails once more.
        SelectDialog.show(activity, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deletePole(planId, poleNumber);
            }
        });
    }

    /**
     * Opens MarkPoleFinishDialog. On confirm it posts mark_finish_pole with the project id, the
     * typed pole number, the stored user uid as scid, and the remark. Empty input, a non-zero
     * status, an unreadable reply and a network error all lead back to a new dialog, so the user
     * can try again.
     */
    private void showMarkFinishDialog() {
        MarkPoleFinishDialog markPoleFinishDialog = new MarkPoleFinishDialog(activity);
        markPoleFinishDialog.setListener(new InputCallback() {
            @Override
            public void onConfirm(View v, String plonNo, String remark) {
                // The pole number is checked before the remark. Each failed check shows its own
                // error, whose button reopens the input dialog, and returns before any request is
                // sent.
                if (plonNo.isEmpty()) {
                    MessageDialog.show(activity, "错误", "请输入正确的桩号", "知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMarkFinishDialog();
                        }
                    });
                    return;
                }
                if (remark.isEmpty()) {
                    MessageDialog.show(activity, "错误", "请输入备注", "知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showMarkFinishDialog();
                        }
                    });
                    return;
                }
                // Shown before the request. It is dismissed in onResponse or in
                // showMarkNetworkError, so the error path clears it as well.
                WaitDialog.show(activity, "请稍候...");
                // scid here is the uid read from the user preferences and turned into a string by
                // concatenating it with "". Unlike the plan loads, it does not use the host's
                // subcontractorId.
                ApiClient.postSigned(activity, "index.php/project/pole/mark_finish_pole",
                        new Parameter()
                                .add("projectid", ((ProjectActivity) activity).projectId)
                                .add("polenumber", plonNo)
                                .add("scid", "" + Preferences.getInstance().getInt(
                                        activity, "user", "uid"
                                ))
                                .add("remark", remark)
                        , new JsonResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                WaitDialog.dismiss();
                                try {
                                    // Status 0 means the pole was marked. The success dialog has
                                    // no listener, so neither page reloads. Any other status shows
                                    // the server's msg, and dismissing it reopens the input
                                    // dialog.
                                    if (response.getInt("status") == 0) {
                                        MessageDialog.show(
                                                activity,
                                                "成功",
                                                "标记成功",
                                                "确定", null);
                                    } else {
                                        MessageDialog.show(
                                                activity,
                                                "错误",
                                                response.getString("msg"),
                                                "确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        showMarkFinishDialog();
                                                    }
                                                });
                                    }
                                } catch (Exception e) {
                                    // A reply without a status or msg key ends here and is handled
                                    // like a network failure.
                                    e.printStackTrace();
                                    showMarkNetworkError();
                                }
                            }
                        }, new ErrorCallback() {
                            @Override
                            public void onError(Exception error) {
                                // onError does not dismiss the wait dialog itself.
                                // showMarkNetworkError does.
                                showMarkNetworkError();
                            }
                        });
            }
        }).build();
    }

    /**
     * Shared failure path for marking. It clears the wait dialog and offers a retry that reopens
     * the input dialog instead of resending the last values.
     */
    private void showMarkNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(activity, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showMarkFinishDialog();
            }
        });
    }
    
    /**
     * Failure path for the plan page. After the toast, updatePlanList redraws from whatever the
     * host's items hold. That is the old list after a network error, or only the sessions parsed
     * before a parse error.
     */
    private void onNetworkError() {
        toast("网络异常，请重试");
        updatePlanList();
    }
    
    /**
     * Fills ongoingItems from the server. When the project is not building, no request is sent:
     * the pull indicator stops, the status box shows, and the current rows stay in place.
     */
    private void loadOngoingPole() {
        if (!((ProjectActivity) activity).isBuilding) {
            ongoingList.onRefreshComplete();
            ongoingStatusBox.setVisibility(View.VISIBLE);
        } else {
            ongoingStatusBox.setVisibility(View.GONE);
            String scId = ((ProjectActivity) activity).subcontractorId;
            ApiClient.postSigned(activity, 
                    "index.php/project/plan/ongoing_pole",
                    new Parameter()
                    .add("projectid", ((ProjectActivity) activity).projectId)
                    .add("scid", scId),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Stops the pull indicator before parsing, so it ends even when
                            // parsing throws.
                            ongoingList.onRefreshComplete();
                            try {
                                if (response.getInt("status") == 0) {
                                    JSONObject data = response.getJSONObject("data");
                                    JSONArray list = data.getJSONArray("list");
                                    // A new list on each successful reply, so rows from earlier
                                    // loads never add up.
                                    ongoingItems = new ArrayList<>();
                                    if (list != null || list.length() != 0) {
                                        for (int i = 0; i < list.length(); i++) {
                                            JSONObject json = list.getJSONObject(i);
                                            Map<String, Object> map = new HashMap<>();
                                            map.put("title", json.getString("pole_number"));
                                            map.put("time", json.getString("start_time"));
                                            // info puts the equipment name and the driver on two
                                            // lines of one text, each with its own label.
                                            map.put("info", "设备：" + json.getString("equipment_name") + "\n机手：" + json.getString("driver"));
                                            map.put("company", json.getString("company_name"));
                                            ongoingItems.add(map);
                                            // A new SimpleAdapter is built and set after each row
                                            // is added, so the list ends up bound to an adapter
                                            // over all of ongoingItems. When the reply list is
                                            // empty, no adapter is made here and updateOngoingList
                                            // sets an empty one.
                                            ongoingAdapter = new SimpleAdapter(
                                                    activity,
                                                    ongoingItems,
                                                    R.layout.card_task_working,
                                                    new String[]{"title", "time", "info", "company"},
                                                    new int[]{R.id.txt_text, R.id.txt_time, R.id.txt_info, R.id.txt_company});
                                            ongoingList.setAdapter(ongoingAdapter);
                                        }
                                    }
                                    // Sets visibility from the rows just parsed: any rows hide the
                                    // status box, none show it.
                                    updateOngoingList();
                                } else {
                                    // A non-zero status shows the server's msg and closes the host
                                    // activity when the dialog is dismissed. The status box is
                                    // shown under the dialog in the meantime.
                                    MessageDialog.show(
                                            activity,
                                            "错误",
                                            response.getString("msg"),
                                            "知道了", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which
                                                ) {
                                                    activity.finish();
                                                }
                                            });

                                    ongoingStatusBox.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any parse failure, such as a missing key, clears the page to an
                                // empty adapter with the status box shown.
                                resetOngoingList();
                            }
                        }
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(Exception error) {
                            // Stops the pull indicator, then clears the page the same way as a
                            // parse failure. Rows shown before are removed.
                            ongoingList.onRefreshComplete();
                            resetOngoingList();
                        }
                    });
        }
    }

    /**
     * Binds the host's items to a new CardAdapter only when there are some. With zero items the
     * list is hidden and the status box shown, and any earlier adapter stays attached but out of
     * view.
     */
    private void updatePlanList() {
        if (((ProjectActivity)activity).items.size() != 0) {
            planAdapter = new CardAdapter(activity, ((ProjectActivity)activity).items);
            planList.setAdapter(planAdapter);
            planList.setVisibility(View.VISIBLE);
            planStatusBox.setVisibility(View.GONE);
        } else {
            planStatusBox.setVisibility(View.VISIBLE);
            planList.setVisibility(View.GONE);
        }
    }

    /**
     * Called after a successful ongoing load. Non-empty rows make the list visible. Null or empty
     * rows get a new empty adapter, so rows from an older adapter are no longer listed.
     */
    private void updateOngoingList() {
        if (ongoingItems != null && !ongoingItems.isEmpty()) {
            ongoingStatusBox.setVisibility(View.GONE);
            ongoingList.setVisibility(View.VISIBLE);
        } else {
            ongoingItems = new ArrayList<>();
            ongoingAdapter = new SimpleAdapter(
                    activity,
                    ongoingItems,
                    R.layout.card_task_working,
                    new String[]{"title", "time", "info", "company"},
                    new int[]{R.id.txt_text, R.id.txt_time, R.id.txt_info, R.id.txt_company});
            ongoingList.setAdapter(ongoingAdapter);
            ongoingStatusBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the ongoing page after a failure: new empty rows, a new empty adapter, and a visible
     * status box. The list's own visibility is left as it was.
     */
    private void resetOngoingList() {
        ongoingItems = new ArrayList<>();
        ongoingAdapter = new SimpleAdapter(
                activity,
                ongoingItems,
                R.layout.card_task_working,
                new String[]{"title", "time", "info", "company"},
                new int[]{R.id.txt_text, R.id.txt_time, R.id.txt_info, R.id.txt_company});
        ongoingList.setAdapter(ongoingAdapter);
        ongoingStatusBox.setVisibility(View.VISIBLE);
    }
    
    // binds the views of the layout
    @Override
    public void initViews() {

        // Each cast expects fragment_task to have a view of that type under that id. A view of
        // another type throws ClassCastException here.
        btnBack = (ImageView) findViewById(R.id.btn_back);
        btnTodayTask = (LinearLayout) findViewById(R.id.btn_todayTask);
        txtTodayTask = (TextView) findViewById(R.id.txt_todayTask);
        imgTodayTask = (ImageView) findViewById(R.id.img_todayTask);
        btnBuildingTask = (LinearLayout) findViewById(R.id.btn_buildingTask);
        txtBuildingTask = (TextView) findViewById(R.id.txt_buildingTask);
        imgBuildingTask = (ImageView) findViewById(R.id.img_buildingTask);

        btnAdd = (ImageView) findViewById(R.id.btn_add);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    /**
     * delete pole from plan
     */
    public void deletePole(final String planId, final String poleNumber) {
        // Both ids are checked for null or empty before anything is sent, each with its own toast.
        // An empty plan id or pole number therefore never reaches del_pole.
        if (planId != null && !planId.isEmpty()) {
            if (poleNumber != null && !poleNumber.isEmpty()) {
                // Paired with the dismiss in onResponse or in showRetryDialog.
                WaitDialog.show(activity, "请稍候...");
                ApiClient.postSigned(activity,
                        "index.php/project/plan/del_pole",
                        new Parameter()
                                .add("projectid", ((ProjectActivity) activity).projectId)
                                .add("planid", planId)
                                .add("polenumber", poleNumber),
                        new JsonResponseListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                WaitDialog.dismiss();
                                try {
                                    // On status 0 the plan page reloads from the server, so the
                                    // deleted pole disappears. Any other status only shows the
                                    // server's msg and leaves the list unchanged.
                                    if (response.getInt("status") == 0) {
                                        MessageDialog.show(
                                                activity,
                                                "成功",
                                                "已删除计划任务",
                                                "知道了", null);
                                        loadPlanList();
                                    } else {
                                        MessageDialog.show(
                                                activity,
                                                "错误",
                                                response.getString("msg"),
                                                "知道了", null);
                                    }
                                } catch (Exception e) {
                                    // A reply without a status or msg key is treated as a network
                                    // failure and offers a retry.
                                    e.printStackTrace();
                                    showRetryDialog(planId, poleNumber);
                                }
                            }
                        }, new ErrorCallback() {
                            @Override
                            public void onError(Exception error) {
                                showRetryDialog(planId, poleNumber);
                            }
                        });
            } else {
                toast("无法获取桩号，请联系管理员");
            }
        } else {
            toast("无法获取计划ID，请联系管理员");
        }
    }

    // sets up the pages and loads their data
    @Override
    public void initDatas() {
        // btnAdd stays as laid out only when the project is building and roleId is "2" or "6".
        // Otherwise it is hidden. In the building case roleId must not be null, or equals throws.
        if (!((ProjectActivity) activity).isBuilding) {
            btnAdd.setVisibility(View.GONE);
        }else if (((ProjectActivity) activity).roleId.equals("2") ||((ProjectActivity) activity).roleId.equals("6") ) {

        } else {
            btnAdd.setVisibility(View.GONE);
        }

        // The pages are inflated without a parent. Their root layout params are ignored until the
        // ViewPager adds them.
        LayoutInflater mLi = activity.getLayoutInflater();

        // Inflating the same layout twice gives two separate view trees, so the two lists and
        // status boxes never share views.
        planPage = mLi.inflate(R.layout.page_project_task, null);
        ongoingPage = mLi.inflate(R.layout.page_project_task, null);

        planList = (PullToRefreshListView) planPage.findViewById(R.id.list_task);
        ongoingList = (PullToRefreshListView) ongoingPage.findViewById(R.id.list_task);

        planStatusBox = (LinearLayout) planPage.findViewById(R.id.box_status);
        ongoingStatusBox = (LinearLayout) ongoingPage.findViewById(R.id.box_status);

        /*---------- fake data --------------*/
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
            planAdapter = new CardAdapter(activity, ((ProjectActivity)activity).items);
            planList.setAdapter(planAdapter);

            ongoingItems = new ArrayList<>();
            Map<String, Object> map = new HashMap<>();
            map.put("title", "A04");
            map.put("time", "2017-5-15  15:47");
            map.put("info", "设备GU002  机手：王");
            map.put("company", "示例施工单位一");
            ongoingItems.add(map);

            Map<String, Object> map2 = new HashMap<>();
            map2.put("title", "B02");
            map2.put("time", "2017-5-15  15:47");
            map2.put("info", "设备GU002  机手：李");
            map2.put("company", "示例施工单位二");
            ongoingItems.add(map2);

            ongoingAdapter = new SimpleAdapter(
                    activity,
                    ongoingItems,
                    R.layout.card_task_working,
                    new String[]{"title", "time", "info", "company"},
                    new int[]{R.id.txt_text, R.id.txt_time, R.id.txt_info, R.id.txt_company});
            ongoingList.setAdapter(ongoingAdapter);
            /*---------- end fake data ---------------*/
        } else {
            // Shows the host's cached items at once when there are any, before loadPlanList
            // replaces them with the server's list.
            if (!((ProjectActivity) activity).items.isEmpty()) {
                planAdapter = new CardAdapter(activity, ((ProjectActivity) activity).items);
                planList.setAdapter(planAdapter);
            }

            // load data from server
            loadPlanList();
            loadOngoingPole();
        }

        // This order sets the tab indices used by onPageSelected and the header buttons: 0 is the
        // plan page, 1 the ongoing page.
        pageViews = new ArrayList<>();
        pageViews.add(planPage);
        pageViews.add(ongoingPage);

        // Both page views stay in pageViews. The adapter only attaches and detaches them, and each
        // view is its own page key, which isViewFromObject compares by identity.
        PagerAdapter pagerAdapter = new PagerAdapter()
        {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object){
                container.removeView(pageViews.get(position));
            }


            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }
        };
        viewPager.setAdapter(pagerAdapter);
        // Only onPageSelected does any work. The scroll callbacks are left empty.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Both tabs are first reset to the bice_process colour with no underline, then the
                // selected index is drawn in white. Any position other than 0 or 1 leaves both
                // tabs reset.
                txtTodayTask.setTextColor(getResources().getColor(R.color.bice_process));
                txtBuildingTask.setTextColor(getResources().getColor(R.color.bice_process));
                imgTodayTask.setBackgroundColor(Color.TRANSPARENT);
                imgBuildingTask.setBackgroundColor(Color.TRANSPARENT);
                if(position == 0){
                    txtTodayTask.setTextColor(Color.WHITE);
                    imgTodayTask.setBackgroundColor(Color.WHITE);
                }else if(position == 1){
                    txtBuildingTask.setTextColor(Color.WHITE);
                    imgBuildingTask.setBackgroundColor(Color.WHITE);
                }
            }
        });

    }

    /**
     * load planned poles from server
     */
    public void loadPlanList() {
        // When the project is not in building state, no request is sent and only the status box
        // shows, and a pull-down ends at once. Whatever the list held before stays in place.
        if (!((ProjectActivity) activity).isBuilding) {
            planList.onRefreshComplete();
            planStatusBox.setVisibility(View.VISIBLE);
        } else {
            // Hidden while the request runs. updatePlanList or the failure path decides whether it
            // shows again.
            planStatusBox.setVisibility(View.GONE);
            String scId = ((ProjectActivity) activity).subcontractorId;

            ApiClient.postSigned(activity, 
                    "index.php/project/plan/plan_list",
                    new Parameter()
                    .add("projectid", ((ProjectActivity) activity).projectId)
                    .add("scid", scId),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Stops the pull indicator before parsing, so it ends even when
                            // parsing throws.
                            planList.onRefreshComplete();
                            try {
                                if (response.getInt("status") == 0) {
                                    ((ProjectActivity) activity).items = new ArrayList<>();
                                    // The host's items were just replaced by an empty list. If a
                                    // later key is missing, the throw leaves only the sessions
                                    // parsed so far, which onNetworkError then draws.
                                    JSONObject data = response.getJSONObject("data");
                                    JSONArray plan = data.getJSONArray("list");
                                    
                                    // Reply shape: data.list holds works, each work has its own
                                    // list of plan groups, and each group has plan_pole entries.
                                    // One PileSession card is added per group, not per work. For
                                    // example, two works with one and two groups give three cards.
                                    if (plan.length() != 0) {
                                        for (int i = 0; i < plan.length(); i++) {
                                            JSONObject json = plan.getJSONObject(i);
                                            JSONArray lists = json.getJSONArray("list");
                                            for (int j = 0; j < lists.length(); j++) {
                                                JSONObject list = lists.getJSONObject(j);
                                                List<PileStatus> items = new ArrayList<>();
                                                JSONArray pole = list.getJSONArray("plan_pole");
                                                for (int k = 0; k < pole.length(); k++) {
                                                    JSONObject p = pole.getJSONObject(k);
                                                    // pole_number fills both remark and title. The
                                                    // plan_id is what deletePole later needs
                                                    // alongside the pole number.
                                                    items.add(new PileStatus()
                                                            .setRemark(p.getString("pole_number"))
                                                            .setStatus(p.getInt("stage"))
                                                            .setPlanId(p.getString("plan_id"))
                                                            .setTitle(p.getString("pole_number")));
                                                }
                                                ((ProjectActivity) activity).items.add(
                                                        new PileSession(
                                                                "",
                                                                new PileGroup()
                                                                        .setDevice("设备：" + list.getString("equipment_name"))
                                                                        .setAuthor("制定人：" + list.getString("author"))
                                                                        .setWorkName(json.getString("work_name"))
                                                                        .setRemark(list.getString("remark"))
                                                                        .setTime(list.getString("c_time"))
                                                                        .setItems(items)));
                                            }
                                        }
                                    }
                                    updatePlanList();
                                } else {
                                    // A non-zero status leaves the host's items untouched, so
                                    // updatePlanList redraws the previous cards under the dialog.
                                    // Dismissing the dialog closes the host activity.
                                    MessageDialog.show(
                                            activity,
                                            "错误",
                                            response.getString("msg"),
                                            "知道了", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which
                                                ) {
                                                    activity.finish();
                                                }
                                            });
                                    updatePlanList();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A missing key in the reply is handled like a network failure: a
                                // toast, then a redraw from the host's items.
                                onNetworkError();
                            }
                        }
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(Exception error) {
                            // Stops the pull indicator, which onNetworkError does not do itself.
                            planList.onRefreshComplete();
                            onNetworkError();
                        }
                    });
        }
    }
    
    // registers the click and refresh listeners
    @Override
    public void setEvents() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the whole host activity, not just this fragment.
                activity.finish();
            }
        });
        btnTodayTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header buttons switch pages with animation. onPageSelected then recolours
                // the tabs, so the colours stay right whether the user taps or swipes.
                viewPager.setCurrentItem(0, true);
            }
        });
        btnBuildingTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1, true);
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Menu entries by index: 0 opens AddWorkActivity, 1 opens the mark-finish dialog,
                // 2 opens AddPointActivity.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                String[] list = {"制定施工计划", "标记已施工桩位", "添加临时施工点"};
                builder.setItems(list, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // AddWorkActivity and AddPointActivity get the same five extras
                                // from the host: project id, subcontractor id, role id, building
                                // flag and admin flag. onResume reloads both pages on return.
                                startActivity(new Intent(activity, AddWorkActivity.class)
                                        .putExtra("pojId", ((ProjectActivity) activity).projectId)
                                        .putExtra("scId", ((ProjectActivity) activity).subcontractorId)
                                        .putExtra("roleId", ((ProjectActivity) activity).roleId)
                                        .putExtra("isBuilding", ((ProjectActivity) activity).isBuilding)
                                        .putExtra("isAdmin", ((ProjectActivity) activity).isAdmin));
                                break;
                            case 1:
                                showMarkFinishDialog();
                                break;
                            case 2:
                                startActivity(new Intent(activity, AddPointActivity.class)
                                        .putExtra("pojId", ((ProjectActivity) activity).projectId)
                                        .putExtra("scId", ((ProjectActivity) activity).subcontractorId)
                                        .putExtra("roleId", ((ProjectActivity) activity).roleId)
                                        .putExtra("isBuilding", ((ProjectActivity) activity).isBuilding)
                                        .putExtra("isAdmin", ((ProjectActivity) activity).isAdmin));
                                break;
                        }
                        // Dismissed after any choice, including an index that matches no case.
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }); 

        planList.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView)
            {
                // Only a pull from the start reloads the plan page. A pull from the end only
                // writes a log line.
                if (refreshView.getCurrentMode() == com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START) {
                    log("下拉刷新");
                    loadPlanList();
                }
                if (refreshView.getCurrentMode() == com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END) {
                    log("上拉加载");
                }
            }
        });

        ongoingList.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView)
            {
                // Only a pull from the start reloads the ongoing page. A pull from the end only
                // writes a log line.
                if (refreshView.getCurrentMode() == com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START) {
                    log("下拉刷新");
                    loadOngoingPole();
                }
                if (refreshView.getCurrentMode() == com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END) {
                    log("上拉加载");
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Reloads both pages on every resume, so changes made in AddWorkActivity or
        // AddPointActivity appear on return. This needs the page views already set up by
        // initDatas().
        loadPlanList();
        loadOngoingPole();
        super.onResume();
    }
}
