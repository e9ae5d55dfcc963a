/*
 * Shows and changes a project's tolerance value, limited to 2 to 10 cm, for the project id taken
 * from the DataBundle key "pojId". initDatas closes the screen when the id is missing and
 * otherwise calls loadPrecision, which fetches the stored value with get_precision and writes it
 * into the field. savePrecision validates the entered text and posts it to set_precision; a
 * success dialog closes the screen, and a transport error or unreadable reply opens a retry dialog
 * that runs the whole save again.
 */
package com.alrovio.cloudpiling.activity;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.dialog.v2.SelectDialog;

import org.json.JSONObject;

@Level(level = R.layout.activity_project_setting_range_manage)
public class ProjectSettingRangeManageActivity extends BaseActivity {

    private LinearLayout statusBar;
    private ImageView backButton, moreButton;
    private TextView titleText;

    private EditText rangeEdit;
    private TextView saveButton;

    private String projectId;

    @Override
    public void initViews() {
        statusBar = findViewById(R.id.sys_statusBar);
        backButton = findViewById(R.id.btn_back);
        titleText = findViewById(R.id.txt_title);
        moreButton = findViewById(R.id.btn_more);

        rangeEdit = findViewById(R.id.edit_range);
        saveButton = findViewById(R.id.btn_save);
    }

    @Override
    public void initDatas(DataBundle parameter) {
        projectId = parameter.getString("pojId");
        // When isNull(projectId) is true, the screen reports an invalid project and closes
        // without loading.
        if (isNull(projectId)) {
            toast("无效的项目");
            finish();
        } else {
            loadPrecision();
        }
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(view -> finish());
        saveButton.setOnClickListener(view -> savePrecision());
    }

    /**
     * The value is read from the path data, list, precision, and the status field is not checked;
     * on a transport error the wait dialog is closed with no retry, leaving the field as it was.
     */
    private void loadPrecision() {
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me, "index.php/project/index/get_precision",
                new Parameter().add("projectid", projectId),
                new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject object) {
                        WaitDialog.dismiss();
                        try {
                            JSONObject data = object.getJSONObject("data");
                            JSONObject list = data.getJSONObject("list");
                            rangeEdit.setText(list.getString("precision"));
                        } catch (Exception e) {
                            // leave the field as it is when the value is missing
                        }
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        WaitDialog.dismiss();
                    }
                });
    }

    /**
     * Checks run in order: empty (via isNull), then parsable as a double, then the range. Each
     * failure shows a message and sends nothing.
     */
    private void savePrecision() {
        String rawRange = rangeEdit.getText().toString();
        if (isNull(rawRange)) {
            toast("请输入限差");
        } else {
            // The initial 0 is never used, because a parse failure returns first; e.g. "abc" shows
            // the format toast, "1.9" the range toast, and "2" or "10" pass since both bounds are
            // inclusive.
            double range = 0;
            try {
                range = Double.parseDouble(rawRange);
            } catch (Exception e) {
                toast("请输入正确的限差");
                return;
            }
            if (range < 2 || range > 10) {
                toast("限差范围只能在2~10cm内");
                return;
            }
            // The double is sent through string concatenation, so an entry of "5" goes out as
            // "5.0".
            ApiClient.postSigned(me, "index.php/project/index/set_precision",
                    new Parameter().add("projectid", projectId).add("precision", range + ""),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject object) {
                            try {
                                int status = object.getInt("status");
                                // Both status and msg must be present; if either is missing, the
                                // JSON exception leads to the retry dialog even when the change
                                // was stored.
                                String msg = object.getString("msg");
                                if (status == 0) {
                                    MessageDialog.show(me, "提示", "限差修改成功，请您联系机手将正在使用的机手端app进行下机后，重新上机，即可生效。", "确定", (dialogInterface, i) -> {
                                        finish();
                                    });
                                } else {
                                    MessageDialog.show(me, "提示", msg, "确定", (dialogInterface, i) -> {
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showSaveRetryDialog();
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            showSaveRetryDialog();
                        }
                    });
        }
    }

    /**
     * The dialog offers only a resubmit button; savePrecision re-reads and re-validates the field
     * before posting again.
     */
    private void showSaveRetryDialog() {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "设置失败，是否重新提交？", "重新提交", (dialogInterface, i) -> savePrecision());
    }

}
