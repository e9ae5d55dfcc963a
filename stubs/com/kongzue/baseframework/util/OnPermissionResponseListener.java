/*
 * Stand-in for the permission-result listener of the kongzue BaseFramework library, which no
 * registry serves. BaseActivity calls the no-argument method when the request is refused and the
 * String[] method, with the requested permissions, when all of them are granted.
 */
package com.kongzue.baseframework.util;

public interface OnPermissionResponseListener {
    void onFail();

    void onSuccess(String[] granted);
}
