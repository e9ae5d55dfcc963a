/*
 * Shows a company-name prompt prefilled from the default name, or from AppState.pendingCompanyName
 * when that is non-empty. Setters return this for chaining. build shows the dialog at once, so the
 * default name and skip option must be set first, while the callback is read only on a confirm
 * click. Confirming saves the text to that shared field and passes it on; skipping clears it.
 */
package com.kongzue.basicplugin.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;
import com.kongzue.dialog.listener.InputDialogOkButtonClickListener;

/**
 * Prompt for the company name. It cannot be cancelled, so the visible buttons are the only way
 * to close it.
 */
public class CompanyNameDialog {
    private int style = -1;
    private String title = "";
    private String defaultName = "";
    private boolean cancelable = true;
    private AlertDialog dialog;
    private Context context;
    private InputDialogOkButtonClickListener callback;
    private boolean allowSkip;

    public CompanyNameDialog(Context context) {
        this.context = context;
    }

    private void show() {
        // Any exception while building the window is caught and dropped without logging, so build
        // still returns this.
        try {
            dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(false);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // Setting an EditText view before show stops AlertDialog from flagging its window as
            // not needing the soft keyboard, so the field in the custom layout can take input.
            dialog.setView(new EditText(context));
            dialog.show();
            final Window window = dialog.getWindow();
            // The layout is applied after show, replacing the content AlertDialog installs when it
            // first shows.
            window.setContentView(R.layout.dialog_set_company_name);
            final EditText tipText = (EditText) window.findViewById(R.id.txt_dialog_tip);
            // Names longer than 20 characters are cut down, and the stored field itself is
            // overwritten; a 25-character name keeps its first 20.
            if (defaultName.length() > 20){
                defaultName = defaultName.substring(0, 20);
            }
            tipText.setText(defaultName);
            // A non-empty AppState.pendingCompanyName replaces the default text in the field.
            if (AppState.pendingCompanyName != null && !AppState.pendingCompanyName.isEmpty()) tipText.setText(AppState.pendingCompanyName);
            // Puts the cursor after the last character of whichever text ended up in the field.
            tipText.setSelection(tipText.getText().toString().length());
            TextView btnNegative = (TextView) window.findViewById(R.id.btn_selectNegative);
            // Skip appears only when there is a default name or skipping is allowed; with an empty
            // name and allowSkip false, confirm is the sole way out. The check looks at the
            // default name, not at pendingCompanyName.
            if (defaultName.isEmpty() && !allowSkip) {
                btnNegative.setVisibility(View.GONE);
            } else {
                btnNegative.setVisibility(View.VISIBLE);
            }
            final TextView btnPositive = (TextView) window.findViewById(R.id.btn_selectPositive);
            btnPositive.setBackgroundResource(R.drawable.button_selectordialog_blue);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // pendingCompanyName is written before the callback runs, so the callback
                    // already sees the new value.
                    AppState.pendingCompanyName = tipText.getText().toString();
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onClick(dialog, tipText.getText().toString());
                    }
                }
            });
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dialog.dismiss();
                    // Skipping clears pendingCompanyName and never calls the callback.
                    AppState.pendingCompanyName = null;
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * A null context logs and returns null without showing anything; otherwise the dialog appears
     * immediately and this is returned.
     */
    public CompanyNameDialog build() {
        if (context == null) {
            Log.i(">>>", "Error:context is null,please init Dialog first.");
            return null;
        }
        show();
        return this;
    }

    public CompanyNameDialog setCallback(InputDialogOkButtonClickListener callback) {
        this.callback = callback;
        return this;
    }

    public CompanyNameDialog setDefaultName(String defaultName) {
        this.defaultName = defaultName;
        return this;
    }

    public CompanyNameDialog setAllowSkip(boolean allowSkip) {
        this.allowSkip = allowSkip;
        return this;
    }
}
