/*
 * Callback that hands a DataBundle to its single onData method.
 */
package com.kongzue.baseframework.util;

public interface DataCallback {
    void onData(DataBundle data);
}
