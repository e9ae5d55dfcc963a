/*
 * Hosts a project screen with four tabs, tasks, logs, notices and settings, each a fragment
 * created once with the activity and swapped into the content frame. initDatas stores the activity
 * in AppState.currentActivity, shows the task tab, then copies the intent extras into public
 * fields that other code can read. Checking a radio button in the tab group maps to a selectTab
 * index, and deletePole forwards straight to the task fragment.
 */
package com.alrovio.cloudpiling.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alrovio.cloudpiling.fragment.LogFragment;
import com.alrovio.cloudpiling.fragment.NoticeFragment;
import com.alrovio.cloudpiling.fragment.ProjectSettingFragment;
import com.alrovio.cloudpiling.fragment.TaskFragment;
import com.alrovio.cloudpiling.model.PileSession;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Level(level = R.layout.activity_project)
public class ProjectActivity extends BaseActivity {
    private LinearLayout boxBody;
    private LinearLayout statusBar;
    private FrameLayout contentFrame;
    private RadioGroup tabGroup;
    private RadioButton logsTab, taskTab, noticeTab, settingTab;
    /**
     * Set to the fragment last passed to showFragment.
     */
    private Fragment currentFragment;
    private FragmentManager fragmentManager;
    /**
     * Each tab keeps this single instance, so switching back to a tab reuses the same fragment
     * object.
     */
    private TaskFragment taskFragment = new TaskFragment();
    private LogFragment logsFragment = new LogFragment();
    private NoticeFragment noticeFragment = new NoticeFragment();
    private ProjectSettingFragment settingFragment = new ProjectSettingFragment();
    private ImageView newMessageIcon;

    public String roleId="";
    public String projectId="";
    public String projectName="";
    public boolean isBuilding=false;
    public String subcontractorId ="";
    public String isAdmin="0";
    public List<PileSession> items = new ArrayList<>();
    public JSONObject projectJson;
    public List<Map<String, Object>> dataRows = new ArrayList<>();
    public List<Map<String, Object>> extraRows = new ArrayList<>();
    public int readFlag;

    /**
     * replace removes whatever fragment sits in R.id.content before adding the new one; commit
     * only schedules the transaction on the main thread.
     */
    private void showFragment(Fragment showFragment) {
        currentFragment = showFragment;
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content, showFragment);
        transaction.commit();
    }

    /**
     * Index 0 is tasks, 1 logs, 2 notices and 3 settings, matching the radio ids in setEvents; any
     * other index leaves the content unchanged.
     */
    public void selectTab(int index) {
        switch (index) {
            case 0:
                showFragment(taskFragment);
                break;
            case 1:
                showFragment(logsFragment);
                break;
            case 2:
                showFragment(noticeFragment);
                break;
            case 3:
                showFragment(settingFragment);
                break;
        }
    }

    @Override
    public void initViews() {
        boxBody = findViewById(R.id.box_body);
        statusBar = findViewById(R.id.sys_statusBar);
        contentFrame = findViewById(R.id.content);
        tabGroup = findViewById(R.id.rgp_projectTab);
        taskTab = findViewById(R.id.radio_project_task);
        logsTab = findViewById(R.id.radio_project_logs);
        noticeTab = findViewById(R.id.radio_project_notice);
        settingTab = findViewById(R.id.radio_project_setting);
        newMessageIcon = findViewById(R.id.img_new_message);
    }

    @Override
    public void initDatas(DataBundle savedInstanceState) {
        AppState.currentActivity = this;
        // Because commit is only scheduled, the extras below are copied into the fields before the
        // task fragment's transaction runs.
        selectTab(0);
        roleId=getIntent().getStringExtra("roleId");
        projectId=getIntent().getStringExtra("pojId");
        isBuilding=getIntent().getBooleanExtra("isBuilding",false);
        projectName=getIntent().getStringExtra("pojName");
        subcontractorId=getIntent().getStringExtra("subcontractorId");
        // getStringExtra returns null when the extra is absent, so the "0" default and the
        // empty-string defaults above are overwritten by null in that case.
        isAdmin=getIntent().getStringExtra("isAdmin");
        // Defaults to 0 when missing; any nonzero value shows the new-message icon.
        readFlag=getIntent().getIntExtra("read", 0);
        if (readFlag!=0){
            setNewMessageVisible(true);
        }

        log(">>>打开项目详情界面 -> \nroleId=" + roleId+ "\npojId=" + projectId+ "\nisBuilding=" + isBuilding+ "\npojName=" + projectName+ "\nsubcontractorId=" + subcontractorId+ "\nisAdmin=" + isAdmin+ "\nread=" + readFlag);

        // With a missing or empty project id the screen closes right after opening. Tab 0 has
        // already been selected by then.
        if (projectId == null || projectId.isEmpty()){
            finish();
        }
    }
    /**
     * Always targets the task fragment instance, whichever tab is currently shown.
     */
    public void deletePole(String planId,String poleNumber){
        taskFragment.deletePole(planId,poleNumber);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden icon takes no space in the layout.
     */
    public void setNewMessageVisible(boolean visible){
        if(visible){
            newMessageIcon.setVisibility(View.VISIBLE);
        }else{
            newMessageIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEvents() {
        // Ids other than the four tab buttons fall into default and change nothing.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_project_task:
                        selectTab(0);
                        break;
                    case R.id.radio_project_logs:
                        selectTab(1);
                        break;
                    case R.id.radio_project_notice:
                        selectTab(2);
                        break;
                    case R.id.radio_project_setting:
                        selectTab(3);
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
