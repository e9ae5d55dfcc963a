/*
 * Shows a permission prompt that back presses cannot close, listing camera and weather sections,
 * one of which the constructor's mode may hide. build checks the context and shows the dialog at
 * once; both listeners are read at click time, so they may be set before or after build. Confirm
 * only forwards the click and leaves the dialog open, so the caller closes it with dismiss, while
 * the negative button dismisses before notifying.
 */
package com.kongzue.basicplugin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovio.pilingmanager.R;

public class PermissionDialog {
    private int flag = -1;
    private AlertDialog dialog;
    private Context context;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private int mode = 0;  // 0:都显示, 1:隐藏摄像头, 2:隐藏天气


    public PermissionDialog(Context context,int mode) {
        this.context = context;
        this.mode = mode;
    }

    private void show() {
        try {
            dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(false);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // The layout is applied after show so it replaces the content AlertDialog sets up on
            // first show.
            dialog.show();
            final Window window = dialog.getWindow();
            window.setContentView(R.layout.dialog_check_permission);
            final TextView btnPositive = (TextView) window.findViewById(R.id.btn_selectPositive);
            TextView btnNegative = (TextView) window.findViewById(R.id.btn_selectNegative);
            final View cancelTarget = btnNegative;
            LinearLayout weather_box = (LinearLayout) window.findViewById(R.id.box_weather);
            LinearLayout camera_box = (LinearLayout) window.findViewById(R.id.box_camera);
            // Both sections are made visible first so the mode check alone decides what is hidden,
            // whatever the layout's defaults.
            camera_box.setVisibility(View.VISIBLE);
            weather_box.setVisibility(View.VISIBLE);

            // With mode 1 only the weather section stays visible; an unlisted value such as 3
            // falls through and shows both.
            if (mode == 1) {
                camera_box.setVisibility(View.GONE);
            } else if (mode == 2) {
                weather_box.setVisibility(View.GONE);
            }

            btnPositive.setBackgroundResource(R.drawable.button_selectordialog_blue);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The dialog is not dismissed here; it stays up until dismiss is called.
                    if (positiveListener != null){
                        positiveListener.onClick(v);
                    }
                }
            });
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dialog.dismiss();
                    if (negativeListener != null){
                        negativeListener.onClick(v);
                    }
                }
            });
            // Back presses and outside touches cannot cancel this dialog; if a cancel does happen,
            // negativeListener gets the negative button as its view.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (negativeListener != null){
                        negativeListener.onClick(cancelTarget);
                    }
                }
            });
        }catch (Exception e){}
    }

    public PermissionDialog setPositiveListener(View.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    /**
     * Checks the context, then the dialog, which stays null until build has run show; either
     * missing case only logs.
     */
    public void dismiss() {
        if (context == null) {
            Log.i(">>>", "Error:context is null,please init Dialog first.");
        } else if (dialog == null) {
            Log.i(">>>", "Error:context is null,please init Dialog first.");
        } else {
            dialog.dismiss();
        }
    }

    /**
     * A null context logs and returns null; otherwise the dialog shows at once and this instance
     * is returned for chaining.
     */
    public PermissionDialog build() {
        if (context == null) {
            Log.i(">>>", "Error:context is null,please init Dialog first.");
            return null;
        }
        show();
        return this;
    }

    public PermissionDialog setNegativeListener(View.OnClickListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }
}
