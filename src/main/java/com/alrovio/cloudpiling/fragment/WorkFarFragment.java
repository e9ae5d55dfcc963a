/*
 * Shows the fragment_work_far layout and nothing more: no views are looked up, no data is loaded
 * and no events are attached.
 */
package com.alrovio.cloudpiling.fragment;

import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseframework.meta.Level;

@Level(level = R.layout.fragment_work_far)
public class WorkFarFragment extends BaseFragment {
    @Override
    public void initViews() {

    }

    @Override
    public void initDatas() {

    }

    @Override
    public void setEvents() {

    }
}
