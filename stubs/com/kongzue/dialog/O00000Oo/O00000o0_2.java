/*
 * Stand-in for the select dialog of the kongzue Dialog library (v2), which no registry serves.
 * It shows a modal AlertDialog with a title, a message, a confirm button and a cancel button; a
 * null listener just closes the dialog.
 */
package com.kongzue.dialog.O00000Oo;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

public class O00000o0_2 {

    public static void O000000o(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
        O000000o(context, title, message, "确定", okListener, "取消", null);
    }

    public static void O000000o(Context context, String title, String message, String okText, DialogInterface.OnClickListener okListener) {
        O000000o(context, title, message, okText, okListener, "取消", null);
    }

    public static void O000000o(Context context, String title, String message, String okText, DialogInterface.OnClickListener okListener,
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
