/*
 * Stand-in for the select dialog of the kongzue Dialog library (v2), which no registry serves.
 * It shows a modal AlertDialog with a title, a message, a confirm button and a cancel button; a
 * null listener just closes the dialog.
 */
package com.kongzue.dialog.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class SelectDialog {

    public static void show(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        show(context, title, message, "确定", okListener, "取消", null);
    }

    public static void show(Context context, String title, String message, String okText, DialogInterface.OnClickListener okListener) {
        show(context, title, message, okText, okListener, "取消", null);
    }

    public static void show(Context context, String title, String message, String okText, DialogInterface.OnClickListener okListener,
                                String cancelText, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(cancelText, cancelListener)
                .setCancelable(false)
                .show();
    }
}
