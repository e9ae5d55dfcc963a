package com.alrovio.cloudpiling.fragment;

import com.alrovio.pilingmanager.R;

/**
 * All three overrides are empty. The screen is only the fragment_work_far layout.
 */
@com.kongzue.baseframework.meta.Level(level = R.layout.fragment_work_far)
public class WorkFarFragment extends com.kongzue.baseframework.O000000o_2 {
    @Override
    public void O000000o() {

    }

    @Override
    public void O00000Oo() {

    }

    @Override
    public void O00000o0() {

    }
}
