/*
 * Stand-in for the message dialog of the kongzue Dialog library (v2), which no registry serves.
 * It shows a modal AlertDialog with a title, a message and one button whose listener may be null.
 */
package com.kongzue.dialog.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class MessageDialog {

    public static void show(Context context, String title, String message) {
        show(context, title, message, "确定", null);
    }

    public static void show(Context context, String title, String message, String buttonText, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, listener)
                .setCancelable(false)
                .show();
    }
}
