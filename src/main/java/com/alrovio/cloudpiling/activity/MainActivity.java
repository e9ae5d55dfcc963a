/*
 * Hosts four tab pages in one content frame and runs checks when the activity starts. The radio
 * group maps each tab to an index for switchTab. switchTab creates a tab's fragment on first use,
 * hides the others and shows that one, and keeps every created fragment for later switches. At
 * start, initDatas registers the activity in AppState, reads the cached overview text, opens tab
 * 0, asks for a company name when the stored user has none, and asks the server for a newer
 * version. Back must be pressed twice within two seconds to finish, and onResume returns to tab 0
 * when AppState.isDriver is set.
 */
package com.alrovio.cloudpiling.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.fragment.DeviceSettingFragment;
import com.alrovio.cloudpiling.fragment.OverviewFragment;
import com.alrovio.cloudpiling.fragment.ProjectListFragment;
import com.alrovio.cloudpiling.fragment.SettingFragment;
import com.alrovio.cloudpiling.model.ConfigBuilder;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.dialog.CompanyNameDialog;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.listener.InputDialogOkButtonClickListener;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.kongzueupdatesdk.UpdateInfo;
import com.kongzue.kongzueupdatesdk.UpdateUtil;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@Level(level = R.layout.activity_main)
public class MainActivity extends BaseActivity {
    
    public List<Map<String, Object>> listData, cacheList;
    public List<ConfigBuilder> projectList;
    private LinearLayout bodyLayout;
    private LinearLayout statusBar;
    private FrameLayout contentFrame;
    private RadioGroup tabGroup;
    private RadioButton projectTab;
    private RadioButton overviewTab;
    private RadioButton deviceTab;
    private RadioButton settingTab;
    private OverviewFragment overviewFragment;
    private ProjectListFragment projectFragment;
    private SettingFragment settingFragment;
    private DeviceSettingFragment deviceFragment;
    /**
     * The fragment that switchTab showed most recently.
     */
    private BaseFragment currentFragment;
    private ImageView newMessageIcon;
    /**
     * Read from the "cache" preferences under "overview" when the activity starts. It is public,
     * so other classes can read it through AppState.mainActivity.
     */
    public String overviewText;
    /**
     * Static, so all instances of this activity share the flag. A timer thread sets it back to
     * false.
     */
    private static Boolean exitPending = false;
    
    /**
     * 隐藏所有Fragment的页面
     *
     */
    private void hideAllFragments(FragmentTransaction fragmentTransaction) {
        // A fragment that has not been created yet is still null and is skipped. Only created
        // fragments get hidden.
        if (overviewFragment != null)
            fragmentTransaction.hide(overviewFragment);
        if (projectFragment != null)
            fragmentTransaction.hide(projectFragment);
        if (settingFragment != null)
            fragmentTransaction.hide(settingFragment);
        if (deviceFragment != null)
            fragmentTransaction.hide(deviceFragment);
    }
    
    /**
     * Dismisses any wait dialog first. "Retry" runs checkCompanyName again, which opens the name
     * prompt only if the name is still empty and is_create is 1. "Exit" finishes the activity.
     */
    private void showNetworkErrorDialog(boolean allowSkip) {
        WaitDialog.dismiss();
        SelectDialog.show(me,
            "网络异常",
            "无法连接到网络，请重试或取消",
            "重试",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    checkCompanyName(allowSkip);
                }
            },
            "退出",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    me.finish();
                }
            });
    }
    
    /**
     * Failures here are only printed, so a broken check never blocks the screen.
     */
    private void checkUpdate() {
        ApiClient.postSigned(me, "index.php/member/publics/download",
            new Parameter(),
            new JsonResponseListener() {
                @Override
                public void onResponse(JSONObject resp) {
                    try {
                        if (resp.getInt("status") == 0) {
                            JSONObject data = resp.getJSONObject("data").getJSONObject("list");
                            // Only a version_code above 3 opens the update dialog. A vital value
                            // of 1 makes the update forced, and any other value lets the user
                            // cancel.
                            if (data.getInt("version_code") > 3) {
                                UpdateInfo info = new UpdateInfo().setInfo(data.getString("info")).setVersion(data.getString("version")).setDownloadUrl(data.getString("downloadurl"));
                                boolean force = false;
                                if (data.getInt("vital") == 1) {
                                    force = true;
                                }
                                UpdateUtil dialog = new UpdateUtil(me, "com.alrovio.pilingmanager");
                                
                                dialog.showUpdateDialog(info,
                                    "检查到更新（" + info.getVersion() + "）",
                                    "从商店下载", "直接下载", "取消",
                                    force);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            });
    }
    
    private void checkCompanyName(boolean allowSkip) {
        // Both conditions must hold: no stored company name, and is_create equal to 1 in the
        // "user" preferences. Otherwise nothing happens.
        if(Preferences.getInstance().getString(me, "user", "company_name").isEmpty()
            && Preferences.getInstance().getInt(me, "user", "is_create") == 1
        ) {
            promptCompanyName("", allowSkip);
        }
    }
    
    private void handleBackPress() {
        // The first press sets the flag and starts a 2000 ms timer. A second press before the
        // timer clears the flag finishes the activity. After the timer clears it, the next press
        // starts over.
        if (!exitPending) {
            exitPending = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            final Timer timer = new Timer();
            // Runs on the timer's own thread after 2000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                    // Its one task done, the timer's thread ends too
                    timer.cancel();
                }
            }, 2000);
        } else {
            finish();
        }
    }
    
    @Override
    public void initViews() {
        bodyLayout = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        contentFrame = findViewById(R.id.content);
        tabGroup = findViewById(R.id.rgp_maintab);
        overviewTab = findViewById(R.id.radio_main_overview);
        projectTab = findViewById(R.id.radio_main_project);
        deviceTab = findViewById(R.id.radio_main_device);
        settingTab = findViewById(R.id.radio_main_setting);
        newMessageIcon = findViewById(R.id.img_new_message);
    }
    
    public void switchTab(int index) {
        // Each call builds one transaction. An index outside 0 to 3 matches no case, so the
        // transaction is never committed and the shown fragment stays the same.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (index) {
            case 0:
                if (overviewFragment == null) {
                    overviewFragment = new OverviewFragment();
                    // The add and the hide in hideAllFragments fall in the same transaction as the
                    // show that follows, so a new fragment ends up visible.
                    transaction.add(R.id.content, overviewFragment);
                }
                hideAllFragments(transaction);
                transaction.show(overviewFragment);
                transaction.commit();
                currentFragment = overviewFragment;
                break;
            case 1:
                if (projectFragment == null) {
                    projectFragment = new ProjectListFragment();
                    transaction.add(R.id.content, projectFragment);
                }
                hideAllFragments(transaction);
                transaction.show(projectFragment);
                transaction.commit();
                currentFragment = projectFragment;
                break;
            case 2:
                if (settingFragment == null) {
                    settingFragment = new SettingFragment();
                    transaction.add(R.id.content, settingFragment);
                }
                hideAllFragments(transaction);
                transaction.show(settingFragment);
                transaction.commit();
                currentFragment = settingFragment;
                break;
            case 3:
                if (deviceFragment == null) {
                    deviceFragment = new DeviceSettingFragment();
                    transaction.add(R.id.content, deviceFragment);
                }
                hideAllFragments(transaction);
                transaction.show(deviceFragment);
                transaction.commit();
                currentFragment = deviceFragment;
                break;
        }
    }
    
    @Override
    public void initDatas(DataBundle bundle) {
        // Makes this instance reachable through AppState, so it must run before any fragment needs
        // it.
        AppState.mainActivity = MainActivity.this;
        
        overviewText = Preferences.getInstance().getString(me, "cache", "overview");
        // Opens the overview tab before the company-name and update checks start.
        switchTab(0);
        
        // false opens the start-up prompt without the skip option.
        checkCompanyName(false);
        checkUpdate();
    }
    
    /**
     * Reopens itself when the input fails validation, always with the original defaultName, not
     * the rejected text. A name of 5 characters is rejected, while 6 or 20 characters pass on to
     * the server call.
     */
    public void promptCompanyName(String defaultName, boolean allowSkip) {
        new CompanyNameDialog(me)
            .setDefaultName(defaultName)
            .setAllowSkip(allowSkip)
            .setCallback(new InputDialogOkButtonClickListener() {
                @Override
                public void onClick(Dialog dialog, String name) {
                    if (name.isEmpty()) {
                        toast("公司名称不可以为空");
                        promptCompanyName(defaultName, allowSkip);
                    } else if (name.length() < 6 || name.length() > 20) {
                        toast("公司名称不可以少于6个字，或大于20字");
                        promptCompanyName(defaultName, allowSkip);
                    } else {
                        WaitDialog.show(me, "请稍候...");
                        // The wait dialog shown above is dismissed either in onResponse or through
                        // showNetworkErrorDialog.
                        ApiClient.postSigned(me, "index.php/member/setting/set_company_name",
                            new Parameter()
                                .add("company_name", name),
                            new JsonResponseListener() {
                                @Override
                                public void onResponse(JSONObject resp) {
                                    WaitDialog.dismiss();
                                    try {
                                        if (resp.getInt("status") == 0) {
                                            MessageDialog.show(me,
                                                "成功",
                                                "已成功设置公司名称",
                                                "确定",
                                                null);
                                            // The name is stored locally only after the server
                                            // accepts it, and AppState.pendingCompanyName is
                                            // cleared at that same point.
                                            Preferences.getInstance().setString(me, "user", "company_name", name);
                                            AppState.pendingCompanyName = null;
                                        } else {
                                            // On a server refusal, confirming the message runs
                                            // checkCompanyName, which opens the prompt again while
                                            // no name is stored.
                                            MessageDialog.show(me,
                                                "错误",
                                                resp.getString("msg"),
                                                "确定",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        checkCompanyName(allowSkip);
                                                    }
                                                });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A response that cannot be parsed is handled the same way
                                        // as a failed request.
                                        showNetworkErrorDialog(allowSkip);
                                    }
                                }
                            },
                            new ErrorCallback() {
                                @Override
                                public void onError(Exception e) {
                                    showNetworkErrorDialog(allowSkip);
                                }
                            });
                    }
                }
            })
            .build();
    }
    
    public void setNewMessageVisible(boolean visible) {
        // Uses GONE rather than INVISIBLE, so the hidden icon takes up no layout space.
        if (visible) {
            newMessageIcon.setVisibility(View.VISIBLE);
        } else {
            newMessageIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Width of the display in pixels.
     */
    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
    
    @Override
    public void setEvents() {
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps each radio id to its switchTab index. The setting tab maps to 2 and the
                // device tab to 3.
                switch (i) {
                    case R.id.radio_main_overview:
                        switchTab(0);
                        break;
                    case R.id.radio_main_project:
                        switchTab(1);
                        break;
                    case R.id.radio_main_setting:
                        switchTab(2);
                        break;
                    case R.id.radio_main_device:
                        switchTab(3);
                        break;
                }
            }
        });
    }
    
    @Override
    public void onBackPressed() {
        handleBackPress();
    }
    
    @Override
    protected void onResume() {
        // When the driver flag is set, the overview tab is shown and checked, and then the flag is
        // cleared, so this happens once per flag set.
        if(AppState.isDriver) {
            switchTab(0);
            overviewTab.setChecked(true);
            AppState.isDriver = false;
        }
        
        super.onResume();
    }
}
