package com.alrovio.cloudpiling.fragment;

import com.alrovio.pilingmanager.R;

/**
 * All three overrides are empty. The screen is only the fragment_work_far layout.
 */
@com.kongzue.baseframework.meta.Level(level = R.layout.fragment_work_far)
public class WorkFarFragment extends com.kongzue.baseframework.BaseFragment {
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
