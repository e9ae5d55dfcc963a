package com.alrovio.cloudpiling.callback;

import android.view.View;

import com.alrovio.cloudpiling.model.TaskItem;

/**
 * Fills the given info view from one task.
 */
public interface MemberActionHandler {
    void onBind(TaskItem task, View infoBox);
}
