/*
 * ApiClient passes the exception from a failed request or failed response handling.
 */
package com.alrovio.cloudpiling.callback;

public interface ErrorCallback {
    void onError(Exception e);
}
