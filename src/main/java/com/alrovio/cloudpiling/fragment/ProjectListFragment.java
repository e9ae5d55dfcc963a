/*
 * Shows the user's projects on two swipeable pages, underway and finished, each holding a list or
 * an empty-state box. Every time the fragment resumes, loadProjects sends a signed request, turns
 * the reply into row maps and stores them in MainActivity's listData and cacheList. Because those
 * lists live on the activity, initDatas can redraw the last result as soon as the pages are built.
 * The code needs initViews, then initDatas, then setEvents, since each uses views found by the one
 * before. Tapping a row opens ProjectActivity with that row's fields unless its role is "7"; the
 * add button opens device binding or project creation depending on a stored flag.
 */
package com.alrovio.cloudpiling.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.AddProjectActivity;
import com.alrovio.cloudpiling.activity.DeviceSettingActivity;
import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.adapter.ProjectMsgAdapter;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layout for this fragment is given by the Level annotation rather than inflated here.
 */
@Level(level = R.layout.fragment_project)
public class ProjectListFragment extends BaseFragment {

    /**
     * Three header tabs are declared, but the pager has only two pages, so the building and
     * completed tabs are the ones tied to page positions.
     */
    private LinearLayout buildingBtn, finishedBtn, completedBtn;
    private TextView buildingTxt, finishedTxt, completedTxt;
    private ImageView buildingImg, finishedImg, completedImg;
    private ImageView addBtn;

    private ProjectMsgAdapter listAdapter;
    private SimpleAdapter simpleAdapter;

    private ViewPager viewPager;
    /**
     * Backs the pager, and the index in this list is the page position: 0 is the underway page and
     * 1 is the finished page.
     */
    private ArrayList<View> pages;
    private View pageOne, pageTwo;

    private ListView buildingList, finishedList;
    /**
     * Each page has a list box and a status box, and code shows exactly one of them after a
     * successful load.
     */
    private LinearLayout buildingListBox, buildingStatusBox;
    private LinearLayout finishedListBox, finishedStatusBox;

    /**
     * Reads the int "is_create" from the "user" preferences; a value of 0 leads to the binding
     * prompt and any other value goes straight to AddProjectActivity.
     */
    private void onAddClick() {
        if (Preferences.getInstance().getInt(activity, "user", "is_create") == 0) {
            SelectDialog.show(activity, "绑定桩机", "您需要先绑定桩机才可以创建新项目", "开始绑定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The confirm button sends the user to DeviceSettingActivity to bind a pile
                    // machine before a project can be created.
                    startActivity(new Intent(activity, DeviceSettingActivity.class));
                }
            }, "取消", new DialogInterface.OnClickListener() {
                // The cancel listener takes no action.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        } else {
            startActivity(new Intent(activity, AddProjectActivity.class));
        }
    }

    /**
     * Hides both status boxes before the request so an earlier empty state does not stay visible
     * while the reply is pending; the rest of the work runs in the response callback.
     */
    private void loadProjects() {
        buildingStatusBox.setVisibility(View.GONE);
        finishedStatusBox.setVisibility(View.GONE);
        // Posts with an empty Parameter, so the request carries no fields of its own.
        ApiClient.postSigned(activity, "index.php/project/publics/project_list_all", new Parameter(), new JsonResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A status of 0 is success; any other status shows the server's msg in a
                    // dialog whose button finishes the host activity.
                    if (response.getInt("status") == 0) {
                        JSONArray buildArray;
                        try {
                            // If data.list.underway is absent, the building empty box is shown and
                            // the callback returns at once, so the finished array is never read
                            // and both lists keep their previous contents.
                            buildArray = response.getJSONObject("data").getJSONObject("list").getJSONArray("underway");
                        } catch (JSONException e) {
                            buildingStatusBox.setVisibility(View.VISIBLE);
                            return;
                        }

                        JSONArray finishArray;
                        try {
                            // This runs only once the underway array was found; if finish is
                            // absent, only the finished empty box appears and neither list is
                            // rebuilt.
                            finishArray = response.getJSONObject("data").getJSONObject("list").getJSONArray("finish");
                        } catch (JSONException e) {
                            finishedStatusBox.setVisibility(View.VISIBLE);
                            return;
                        }

                        ((MainActivity)activity).listData = new ArrayList<>();
                        // A single variable is reused for the current row in both loops below.
                        JSONObject info;
                        // An empty underway array shows the status box and leaves the new-message
                        // flag untouched.
                        if (buildArray == null || buildArray.length() == 0) {
                            buildingStatusBox.setVisibility(View.VISIBLE);
                            buildingListBox.setVisibility(View.GONE);
                        } else {
                            buildingListBox.setVisibility(View.VISIBLE);
                            buildingStatusBox.setVisibility(View.GONE);
                            ((MainActivity) activity).setNewMessageVisible(false);
                            // The new-message flag is cleared first and set again by any row whose
                            // read is non-zero; for example, reads of 0, 2, 0 end with it visible.
                            for (int i = 0; i < buildArray.length(); i++) {
                                info = buildArray.getJSONObject(i);
                                Map<String, Object> item = new HashMap<>();
                                // A row missing any of these keys throws JSONException, which the
                                // outer catch turns into a toast, leaving listData partly filled
                                // and its adapter not yet replaced.
                                item.put("id", info.getInt("id"));
                                item.put("title", info.getString("name"));
                                // role_id, subcontractor_id and is_admin come from the nested role
                                // object and are kept as strings, so the click check compares
                                // role_id with the string "7".
                                item.put("role_id", info.getJSONObject("role").getString("role_id"));
                                item.put("address", info.getString("address"));
                                item.put("subcontractor_id", info.getJSONObject("role").getString("subcontractor_id"));
                                item.put("is_admin", info.getJSONObject("role").getString("is_admin"));
                                // Kept as an int because the click handler casts this value back
                                // to int for the "read" extra.
                                item.put("read", info.getInt("read"));
                                ((MainActivity)activity).listData.add(item);
                                if (info.getInt("read") != 0) ((MainActivity) activity).setNewMessageVisible(true);
                            }
                        }
                        // A new adapter is set on every successful load, even for an empty list,
                        // so click positions index the same list the adapter shows.
                        listAdapter = new ProjectMsgAdapter(activity, ((MainActivity) activity).listData);
                        buildingList.setAdapter(listAdapter);


                        ((MainActivity)activity).cacheList = new ArrayList<>();
                        // Same handling as the underway page, except rows carry no read value; the
                        // click handler passes 0 instead.
                        if (finishArray == null || finishArray.length() == 0) {
                            finishedStatusBox.setVisibility(View.VISIBLE);
                            finishedListBox.setVisibility(View.GONE);
                        } else {
                            finishedStatusBox.setVisibility(View.GONE);
                            finishedListBox.setVisibility(View.VISIBLE);
                            for (int i = 0; i < finishArray.length(); i++) {
                                info = finishArray.getJSONObject(i);
                                Map<String, Object> item = new HashMap<>();
                                item.put("id", info.getInt("id"));
                                item.put("title", info.getString("name"));
                                item.put("role_id", info.getJSONObject("role").getString("role_id"));
                                item.put("address", info.getString("address"));
                                item.put("subcontractor_id", info.getJSONObject("role").getString("subcontractor_id"));
                                item.put("is_admin", info.getJSONObject("role").getString("is_admin"));
                                ((MainActivity)activity).cacheList.add(item);
                            }
                        }
                        // Only the title key is bound, into poj_name of each item_project row.
                        simpleAdapter = new SimpleAdapter(activity, ((MainActivity) activity).cacheList,
                                R.layout.item_project, new String[]{"title"}, new int[] {R.id.poj_name});
                        finishedList.setAdapter(simpleAdapter);
                    } else {
                        // Pressing the dialog button closes the whole activity, not just the
                        // dialog.
                        MessageDialog.show(activity, "错误", response.getString("msg"), "知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Catches any failure while parsing a row or building the lists and reports it
                    // the same way as a network error.
                    e.printStackTrace();
                    showLoadError();
                }
            }
        }, new ErrorCallback() {
            @Override
            public void onError(Exception exception) {
                // A failed request shows the same toast and leaves both pages as they were.
                showLoadError();
            }
        });
    }

    /**
     * Shared by both failure paths; the toast asks the user to check the network.
     */
    private void showLoadError() {
        toast("加载数据异常，请检查网络");
    }

    /**
     * Only looks up the header widgets and the pager from the fragment layout; the list views live
     * in the pages built in initDatas.
     */
    @Override
    public void initViews() {
        buildingBtn = (LinearLayout) findViewById(R.id.btn_building);
        buildingTxt = (TextView) findViewById(R.id.txt_building);
        buildingImg = (ImageView) findViewById(R.id.img_building);
        finishedBtn = (LinearLayout) findViewById(R.id.btn_finished);
        finishedTxt = (TextView) findViewById(R.id.txt_finished);
        finishedImg = (ImageView) findViewById(R.id.img_finished);
        completedBtn = (LinearLayout) findViewById(R.id.btn_completed);
        completedTxt = (TextView) findViewById(R.id.txt_completed);
        completedImg = (ImageView) findViewById(R.id.img_completed);
        addBtn = (ImageView) findViewById(R.id.btn_add);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    public void initDatas() {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Both pages inflate the same layout without a parent, so they contain the same ids; each
        // lookup below goes through its own page root to keep them apart.
        pageOne = inflater.inflate(R.layout.page_main_project, null);
        pageTwo = inflater.inflate(R.layout.page_main_project, null);

        buildingList = (ListView) pageOne.findViewById(R.id.list_project);
        buildingListBox = (LinearLayout) pageOne.findViewById(R.id.box_list);
        buildingStatusBox = (LinearLayout) pageOne.findViewById(R.id.box_status);
        finishedList = (ListView) pageTwo.findViewById(R.id.list_project);
        finishedListBox = (LinearLayout) pageTwo.findViewById(R.id.box_list);
        finishedStatusBox = (LinearLayout) pageTwo.findViewById(R.id.box_status);

        // Redraws rows kept on MainActivity from an earlier load, so the page is filled before
        // onResume's request returns. An empty or null list is skipped and the page keeps the
        // visibility set by its layout.
        if (((MainActivity)activity).listData != null && !((MainActivity)activity).listData.isEmpty()) {
            buildingListBox.setVisibility(View.VISIBLE);
            buildingStatusBox.setVisibility(View.GONE);
            listAdapter = new ProjectMsgAdapter(activity, ((MainActivity)activity).listData);
            buildingList.setAdapter(listAdapter);
        }

        if (((MainActivity)activity).cacheList != null && !((MainActivity)activity).cacheList.isEmpty()) {
            finishedListBox.setVisibility(View.VISIBLE);
            finishedStatusBox.setVisibility(View.GONE);
            simpleAdapter = new SimpleAdapter(activity, ((MainActivity)activity).cacheList,
                    R.layout.item_project, new String[]{"title"}, new int[] {R.id.poj_name});
            finishedList.setAdapter(simpleAdapter);
        }

        // The order of adds sets the page positions that the tab handlers and onPageSelected rely
        // on.
        pages = new ArrayList<>();
        pages.add(pageOne);
        pages.add(pageTwo);

        // Uses each page view itself as the pager's item key, so isViewFromObject is an identity
        // check. The same two views are added and removed as the pager needs them, never
        // recreated.
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pages.get(position));
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return arg0 == arg1;
            }
        };
        viewPager.setAdapter(adapter);
        // Resets all three tab labels to bice_process and clears every underline. It then whitens
        // the building tab for position 0 or the completed tab for position 1; the finished tab is
        // never highlighted.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                buildingTxt.setTextColor(getResources().getColor(R.color.bice_process));
                finishedTxt.setTextColor(getResources().getColor(R.color.bice_process));
                completedTxt.setTextColor(getResources().getColor(R.color.bice_process));
                buildingImg.setBackgroundColor(Color.TRANSPARENT);
                finishedImg.setBackgroundColor(Color.TRANSPARENT);
                completedImg.setBackgroundColor(Color.TRANSPARENT);
                if (position == 0) {
                    buildingTxt.setTextColor(Color.WHITE);
                    buildingImg.setBackgroundColor(Color.WHITE);
                } else if (position == 1) {
                    completedTxt.setTextColor(Color.WHITE);
                    completedImg.setBackgroundColor(Color.WHITE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void setEvents() {
        // Relies on buildingList and finishedList, which exist only after initDatas has run.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddClick();
            }
        });

        buildingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // role 7 is a visitor and may not open the project
                if ((((MainActivity)activity).listData.get(position).get("role_id")).equals("7")) {
                    MessageDialog.show(activity, "提示", "访客身份无法进入项目，请联系创建者为您分配权限", "知道了", null);
                } else {
                    // Every value except read is turned into a String with + "", so a missing key
                    // becomes the text "null". isBuilding true marks the project as underway for
                    // ProjectActivity.
                    startActivity(new Intent(activity, ProjectActivity.class)
                            .putExtra("roleId", (((MainActivity)activity).listData.get(position).get("role_id")) + "")
                            .putExtra("pojId", (((MainActivity)activity).listData.get(position).get("id")) + "")
                            .putExtra("pojName", (((MainActivity)activity).listData.get(position).get("title")) + "")
                            .putExtra("address", (((MainActivity)activity).listData.get(position).get("address")) + "")
                            .putExtra("isAdmin", (((MainActivity)activity).listData.get(position).get("is_admin")) + "")
                            .putExtra("read", (int) (((MainActivity)activity).listData.get(position).get("read")))
                            .putExtra("subcontractorId", ((((MainActivity)activity).listData.get(position).get("subcontractor_id")) + ""))
                            .putExtra("isBuilding", true));
                }
            }
        });

        buildingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Building tab scrolls smoothly to page 0, the underway list.
                viewPager.setCurrentItem(0,true);
            }
        });

        finishedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // role 7 is a visitor and may not open the project
                if ((((MainActivity)activity).cacheList.get(position).get("role_id")).equals("7")) {
                    MessageDialog.show(activity, "提示", "访客身份无法进入项目，请联系创建者为您分配权限", "知道了", null);
                } else {
                    // Same extras as the underway list, but isBuilding is false and read is fixed
                    // at 0, since finished rows carry no read value.
                    startActivity(new Intent(activity, ProjectActivity.class)
                            .putExtra("roleId", (((MainActivity)activity).cacheList.get(position).get("role_id")) + "")
                            .putExtra("pojId", (((MainActivity)activity).cacheList.get(position).get("id")) + "")
                            .putExtra("pojName", (((MainActivity)activity).cacheList.get(position).get("title")) + "")
                            .putExtra("address", (((MainActivity)activity).cacheList.get(position).get("address")) + "")
                            .putExtra("isAdmin", (((MainActivity)activity).cacheList.get(position).get("is_admin")) + "")
                            .putExtra("subcontractorId", ((((MainActivity)activity).cacheList.get(position).get("subcontractor_id")) + ""))
                            .putExtra("isBuilding", false)
                            .putExtra("read", 0));
                }
            }
        });

        completedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The completed tab, not the finished tab, is the one that scrolls to page 1, the
                // finished list.
                viewPager.setCurrentItem(1,true);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning from AddProjectActivity or ProjectActivity shows
        // fresh lists.
        loadProjects();
    }
}
