package com.alrovio.cloudpiling.callback;

import android.view.View;

import com.alrovio.cloudpiling.model.TaskItem;

/**
 * Called when the more button of a member row is clicked, with that member and the button.
 */
public interface MemberActionHandler {
    void onMoreClick(TaskItem member, View view);
}
