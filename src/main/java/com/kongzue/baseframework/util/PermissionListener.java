/*
 * Permission outcome callback: one hook for success, one given the array of denied permissions.
 */
package com.kongzue.baseframework.util;

public interface PermissionListener {
    void onPermissionGranted();
    void onPermissionDenied(String[] deniedPermission);
}
