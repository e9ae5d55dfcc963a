/*
 * Builds a fixed settings menu of nine icon-and-title rows, binds it to a list through
 * SimpleAdapter, and puts the stored user's name in the title. Taps are handled by list position,
 * so the order in which initDatas adds the rows must match the switch in setEvents. Entries open
 * other screens, share a text, show a message, or ask for confirmation and then log out by
 * clearing the cached state and stored user data and opening FirstActivity.
 */
package com.alrovio.cloudpiling.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alrovio.cloudpiling.FirstActivity;
import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.SettingAboutActivity;
import com.alrovio.cloudpiling.activity.SettingFeedbackActivity;
import com.alrovio.cloudpiling.activity.SettingHelpActivity;
import com.alrovio.cloudpiling.activity.SettingUserActivity;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.cloudpiling.state.ItemCache;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Level(level = R.layout.fragment_setting)
public class SettingFragment extends BaseFragment {

    private TextView titleView;
    private ImageView moreButton;
    private ListView settingList;
    
    /**
     * Row maps in the order they appear on screen; each holds an "ico" drawable id and a "title"
     * text.
     */
    private List<Map<String, Object>> items;
    private SimpleAdapter adapter;

    @Override
    public void initViews() {
        titleView = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        settingList = (ListView) findViewById(R.id.list_setting);
    }

    @Override
    public void initDatas() {
        // Reads "truename" from the stored "user" group each time initDatas runs.
        titleView.setText(Preferences.getInstance().getString(activity, "user", "truename"));
        items = new ArrayList<>();
        Map<String, Object> item;
        
        item = new HashMap();// 公司名称
        item.put("ico", R.mipmap.img_project_bold);
        item.put("title", "公司名称");
        items.add(item);
        
        item = new HashMap();
        item.put("ico", R.mipmap.img_user);
        item.put("title", "个人设置");
        items.add(item);

        item = new HashMap();
        item.put("ico", R.mipmap.img_userbook);
        item.put("title", "使用手册");
        items.add(item);

        item = new HashMap();
        item.put("ico", R.mipmap.img_help);
        item.put("title", "常见问题");
        items.add(item);

        item = new HashMap();
        item.put("ico", R.mipmap.img_feedback);
        item.put("title", "意见反馈");
        items.add(item);
        
        item = new HashMap();
        item.put("ico", R.mipmap.img_about);
        // The app name is read from string resources, so this title follows the current locale's
        // app_name.
        item.put("title", "关于" + getString(R.string.app_name));
        items.add(item);

        item = new HashMap();
        item.put("ico", R.mipmap.img_share);
        item.put("title", "推荐给朋友");
        items.add(item);

        item = new HashMap();
        item.put("ico", R.mipmap.img_update);
        item.put("title", "检查更新");
        items.add(item);

        item = new HashMap();
        item.put("ico", R.mipmap.img_exit);
        item.put("title", "退出登录");
        items.add(item);
        
        // SimpleAdapter puts each row's "title" into txt_name and its "ico" resource id into
        // img_ico, in the order of the two arrays.
        adapter = new SimpleAdapter(activity, items, R.layout.item_setting,
                new String[]{"title", "ico"},
                new int[]{R.id.txt_name, R.id.img_ico});
        
        settingList.setAdapter(adapter);
        
    }

    @Override
    public void setEvents() {
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes items as built in initDatas(). The list has no header, so
                // position 0 is the company entry.
                switch (position) {
                    // This casts activity to MainActivity, so any other host throws
                    // ClassCastException when this entry is tapped.
                    case 0:
                        // 更新公司名称
                        ((MainActivity) activity).promptCompanyName(Preferences.getInstance()
                                .getString(activity, "user", "company_name"), true);
                        break;
                    case 1:
                        startActivity(new Intent(activity, SettingUserActivity.class));
                        break;
                    case 2:
                        // Positions 2 and 3 open the same help screen and differ only in the type
                        // extra: 1 here, 0 for the next entry.
                        startActivity(new Intent(activity, SettingHelpActivity.class).putExtra("type", 1));
                        break;
                    case 3:
                        startActivity(new Intent(activity, SettingHelpActivity.class).putExtra("type", 0));
                        break;
                    case 4:
                        startActivity(new Intent(activity, SettingFeedbackActivity.class));
                        break;
                    case 5:
                        // 关于页面
                        startActivity(new Intent(activity, SettingAboutActivity.class));
                        break;
                    case 6:
                        Intent shareIntent = new Intent();
                        // A plain-text ACTION_SEND started directly, so the system shows whichever
                        // apps can receive shared text.
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "智慧打桩助手——专业的桩基智能施工管理系统。结合高精度卫星定位硬件，智能导航，精准打桩。云端任务追踪、管理桩机。官网www.product.example 电话13800000000");
                        shareIntent.setType("text/plain");
                        startActivity(shareIntent);
                        break;
                    case 7:
                        // No request is made; this always shows the same fixed message.
                        MessageDialog.show(activity, "检查更新", "当前没有新版本。");
                        break;
                    case 8:
                        // Only the confirm button's listener runs the logout steps; dismissing the
                        // dialog leaves everything as it was.
                        SelectDialog.show(activity, "退出", "确定退出当前账号？", "退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ItemCache, AppState and the stored "user" group are handled
                                // before FirstActivity starts, so that screen opens after the
                                // account state is reset. Finishing activity keeps Back from
                                // returning here.
                                ItemCache.clear();
                                AppState.clearAll();
                                Preferences.getInstance().clear(activity, "user");
                                startActivity(new Intent(activity, FirstActivity.class));
                                activity.finish();
                            }
                        });
                        break;
                }
            }
        });
    }
}
