package com.alrovio.cloudpiling.callback;

import android.view.View;

/**
 * Reports a click together with the dialog title and the entered text.
 */
public interface InputCallback {
    void onItemClick(View view, String dialogTitle, String inputText);
}
