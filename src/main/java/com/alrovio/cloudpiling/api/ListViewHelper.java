/*
 * Helpers for converting dp to pixels, reading the telephony device id, and sizing a ListView to
 * fit all its rows.
 */
package com.alrovio.cloudpiling.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

public class ListViewHelper {

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation; 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28.
     */
    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5F);
    }

    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        String deviceId = "";
        try {
            // Any exception, such as a missing permission, is swallowed and the empty string is
            // returned.
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
        }
        return deviceId;
    }

    public static void setListViewHeight(Context context, ListView listView, int itemHeightDp) {
        // A row height of 0 means the default of 65 dp.
        if (itemHeightDp == 0) itemHeightDp = 65;
        // Each row counts as itemHeightDp + 0.2 dp, minus one 0.2 dp gap. For 3 rows at density 3:
        // 3 × 196 − 1 = 587 px.
        int totalHeight = listView.getAdapter().getCount() * dpToPx(context, (itemHeightDp + 0.2f)) - dpToPx(context, 0.2f);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = totalHeight;
        listView.setLayoutParams(params);
    }
}
