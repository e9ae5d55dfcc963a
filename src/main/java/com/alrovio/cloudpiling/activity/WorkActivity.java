/*
 * Shows one of two fragments in the activity's content frame, opening on the second.
 * switchFragment turns an index into one of the two fragment instances, and showFragment swaps
 * that instance in with a fragment transaction and records it as the current one.
 */
package com.alrovio.cloudpiling.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alrovio.cloudpiling.fragment.WorkFarFragment;
import com.alrovio.cloudpiling.fragment.WorkNearFragment;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;

@Level(level = R.layout.activity_work)
public class WorkActivity extends BaseActivity {
    //========自定义变量========

    private WorkFarFragment taskFragment = new WorkFarFragment();
    private WorkNearFragment statusFragment = new WorkNearFragment();
    private Fragment currentFragment;
    //========view========
    private LinearLayout statusBar, boxBody;
    private FrameLayout contentFrame;
    private FragmentManager fragmentManager;

    @Override
    public void initViews() {
        boxBody = (LinearLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        contentFrame = (FrameLayout) findViewById(R.id.content);
    }

    @Override
    public void initDatas(DataBundle parameter) {
        // Index 1 opens on the WorkNearFragment instance, so the WorkFarFragment appears only
        // after switchFragment(0) is called.
        switchFragment(1);
    }

    @Override
    public void setEvents() {

    }

    /**
     * Only 0 and 1 are handled; any other index matches no case and leaves the shown fragment
     * unchanged.
     */
    public void switchFragment(int i) {
        switch (i) {
            case 0:
                showFragment(taskFragment);
                break;
            case 1:
                showFragment(statusFragment);
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        // Both fragments are created once with the activity, so each switch reuses the same
        // instance rather than building a new one.
        currentFragment = fragment;

        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        //put the fragment into the content container and commit
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }
}
