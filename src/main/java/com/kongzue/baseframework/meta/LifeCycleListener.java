package com.kongzue.baseframework.meta;

/**
 * Listener with four no-argument hooks named after the create, resume, pause and destroy stages.
 */
public interface LifeCycleListener {
    void onCreate();
    void onResume();
    void onPause();
    void onDestroy();
}
