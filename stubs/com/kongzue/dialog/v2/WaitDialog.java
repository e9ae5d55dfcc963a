/*
 * Stand-in for the wait dialog of the kongzue Dialog library (v2), which no registry serves. It
 * shows a modal AlertDialog with a spinner and a tip; the open one is kept so that the static
 * dismiss() can close it without a context.
 */
package com.kongzue.dialog.v2;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WaitDialog {
    private static AlertDialog waitDialog;

    /**
     * A wait dialog still open is replaced by the new one.
     */
    public static void show(Context context, String tip) {
        dismiss();
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setPadding(padding, padding, padding, padding);
        box.addView(new ProgressBar(context));
        TextView tipText = new TextView(context);
        tipText.setPadding(padding, 0, 0, 0);
        tipText.setText(tip);
        box.addView(tipText);
        waitDialog = new AlertDialog.Builder(context)
                .setView(box)
                .setCancelable(false)
                .show();
    }

    public static void dismiss() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }
}
