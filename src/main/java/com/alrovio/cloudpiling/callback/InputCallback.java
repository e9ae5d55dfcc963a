package com.alrovio.cloudpiling.callback;

import android.view.View;

/**
 * Reports the confirm click together with the entered pole number and remark.
 */
public interface InputCallback {
    void onConfirm(View view, String poleNumber, String remark);
}
