/*
 * Shows a cancelable dialog with two text fields and passes both strings to an InputCallback when
 * confirm is clicked. build checks the context and shows the dialog at once; the listener is read
 * at click time, so setListener works before or after build. The negative button and a cancel both
 * reach negativeListener with the negative button as the view, so that listener cannot tell the
 * two paths apart.
 */
package com.kongzue.basicplugin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alrovio.cloudpiling.callback.InputCallback;
import com.alrovio.pilingmanager.R;

public class MarkPoleFinishDialog {
    private int flag = -1;
    private String title = "";
    private String defaultText = "";
    private boolean cancelable = true;
    private AlertDialog dialog;
    private Context context;
    private InputCallback listener;
    private View.OnClickListener negativeListener;

    public MarkPoleFinishDialog(Context context) {
        this.context = context;
    }

    private void show() {
        try {
            dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(cancelable);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // The EditText view makes AlertDialog keep its window able to show the soft keyboard
            // for the two fields in the custom layout.
            dialog.setView(new EditText(context));
            dialog.show();
            final Window window = dialog.getWindow();
            // Must follow show, since AlertDialog sets up its own content on first show and this
            // call replaces it.
            window.setContentView(R.layout.dialog_mark_pole_finish);
            TextView txt_dialog_title = (TextView) window.findViewById(R.id.txt_dialog_title);
            final EditText tipText = (EditText) window.findViewById(R.id.txt_dialog_tip);
            final EditText markText = (EditText) window.findViewById(R.id.txt_dialog_mark);
            final TextView btnPositive = (TextView) window.findViewById(R.id.btn_selectPositive);
            TextView btnNegative = (TextView) window.findViewById(R.id.btn_selectNegative);
            // Kept so the cancel listener can report the negative button as the clicked view.
            final View cancelTarget = btnNegative;
            btnPositive.setBackgroundResource(R.drawable.button_selectordialog_blue);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Dismissing does not raise the cancel listener, so confirming never also
                    // notifies negativeListener.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onConfirm(view, tipText.getText().toString(), markText.getText().toString());
                    }
                }
            });
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dialog.dismiss();
                    if (negativeListener != null) {
                        negativeListener.onClick(view);
                    }
                }
            });
            // Runs when the dialog is cancelled, for example by the back key, which works because
            // cancelable is true.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (negativeListener != null) {
                        negativeListener.onClick(cancelTarget);
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    public MarkPoleFinishDialog build() {
        if (context == null) {
            Log.i(">>>", "Error:context is null,please init Dialog first.");
            return null;
        }
        show();
        return this;
    }

    public MarkPoleFinishDialog setListener(InputCallback listener) {
        this.listener = listener;
        return this;
    }
}
