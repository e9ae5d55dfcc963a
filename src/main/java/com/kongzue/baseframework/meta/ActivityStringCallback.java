/*
 * Callback contract of four hooks, each given a BaseActivity and a string, named for the show,
 * hide, load and close events.
 */
package com.kongzue.baseframework.meta;

import com.kongzue.baseframework.BaseActivity;

public interface ActivityStringCallback {
    void onShow(BaseActivity baseActivity, String str);
    void onHide(BaseActivity baseActivity, String str);
    void onLoad(BaseActivity baseActivity, String str);
    void onClose(BaseActivity baseActivity, String str);
}
