/*
 * Stand-in for the update dialog of the kongzue update SDK, which no registry serves. It shows the
 * changelog with three buttons: the app's page in the store (market://details?id=package), the
 * download URL opened in the browser, and cancel, which a forced update leaves out.
 */
package com.kongzue.kongzueupdatesdk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class UpdateUtil {
    private final Context context;
    private final String packageName;

    public UpdateUtil(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * A forced update has no cancel button and cannot be dismissed with Back.
     */
    public void showUpdateDialog(final UpdateInfo info, String title, String storeText, String downloadText, String cancelText, boolean forced) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(info.info)
                .setCancelable(!forced)
                .setPositiveButton(storeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    }
                })
                .setNeutralButton(downloadText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl)));
                    }
                });
        if (!forced) {
            builder.setNegativeButton(cancelText, null);
        }
        builder.show();
    }
}
