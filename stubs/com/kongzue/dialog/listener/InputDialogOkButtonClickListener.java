/*
 * Stand-in for the input dialog's confirm listener of the kongzue Dialog library (v2), which no
 * registry serves. It receives the dialog and the text entered in it.
 */
package com.kongzue.dialog.listener;

import android.app.Dialog;

public interface InputDialogOkButtonClickListener {
    void onClick(Dialog dialog, String inputText);
}
