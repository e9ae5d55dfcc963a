/*
 * Collects a phone number and a feedback text, checks both locally, and posts them with device
 * details through ApiClient.postSigned. submitFeedback is the single path: the send button and the
 * retry choice in showNetworkError both enter it, so every attempt re-reads and re-validates the
 * current field text. A wait dialog stays up while the request runs and is dismissed on both the
 * response and the error path. Success closes the screen once the user confirms, while server or
 * parse errors leave it open.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseActivity;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseframework.util.DataBundle;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.dialog.v2.SelectDialog;

import org.json.JSONObject;

@Level(level = R.layout.activity_setting_feedback)
public class SettingFeedbackActivity extends BaseActivity {
    private LinearLayout statusBar;
    private LinearLayout boxBody;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private EditText contentEdit;
    private EditText feedbackEdit;
    private LinearLayout sendButton;

    /**
     * The phone check only counts length: exactly 11 characters passes whatever they are, so
     * "1234567890" (10) shows the error dialog and nothing is sent. Both checks return before the
     * wait dialog appears, so those paths need no dismiss.
     */
    private void submitFeedback() {
        if (contentEdit.getText().toString().length() != 11) {
            MessageDialog.show(me, "错误", "请输入正确的手机号", "知道了", null);
            return;
        }

        // Accepts 1 to 255 characters, as the message says.
        if (feedbackEdit.getText().toString().isEmpty() || feedbackEdit.getText().toString().length() > 255) {
            MessageDialog.show(me, "错误", "请输入正确的反馈意见，最多255字", "知道了", null);
            return;
        }

        WaitDialog.show(me, "请稍候...");
        // marking joins model, OS release and a fixed app version string with commas, e.g. model
        // "M1" on release "9" gives "M1,9,3.0.0(19071703)". relation is the phone field and
        // question the feedback text, both read again here rather than cached.
        ApiClient.postSigned(me, "index.php/member/setting/opinion",
                new Parameter()
                        .add("marking", Build.MODEL + "," + Build.VERSION.RELEASE + ",3.0.0(19071703)")
                        .add("relation", contentEdit.getText().toString())
                        .add("question", feedbackEdit.getText().toString()), new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject data) {
                        // Dismissed before parsing so the spinner is gone whichever branch
                        // follows; showNetworkError dismisses again, which covers the error
                        // callback where this line never runs.
                        WaitDialog.dismiss();
                        try {
                            // Status 0 is success, and any other value shows the server's msg
                            // text. A missing status or msg key makes the JSON getter throw, which
                            // lands in the catch and is reported like a connection failure.
                            if (data.getInt("status") == 0) {
                                MessageDialog.show(me, "发送", "您的反馈已收到", "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The screen closes only after the user taps the confirm
                                        // button, so the acknowledgement is seen first.
                                        finish();
                                    }
                                });
                            } else {
                                MessageDialog.show(me, "错误", data.getString("msg"), "确定", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showNetworkError();
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception error) {
                        showNetworkError();
                    }
                }
        );
    }

    /**
     * Shared by transport errors and unreadable responses. Retry reruns submitFeedback from
     * scratch, validation included; the cancel listener is empty, so the dialog just closes and
     * the typed text stays for another try.
     */
    private void showNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitFeedback();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    @Override
    public void initViews() {
        boxBody = (LinearLayout) findViewById(R.id.box_body);
        statusBar = (LinearLayout) findViewById(R.id.sys_statusBar);
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        moreButton = (ImageView) findViewById(R.id.btn_more);
        contentEdit = (EditText) findViewById(R.id.editContent);
        feedbackEdit = (EditText) findViewById(R.id.edit_feedback);
        sendButton = (LinearLayout) findViewById(R.id.btn_send);
    }

    @Override
    public void initDatas(DataBundle savedInstanceState) {
        // Prefills the phone field from the stored user contact, the same preference
        // SettingUserActivity updates after a successful change; this relies on initViews having
        // already assigned contentEdit.
        contentEdit.setText(
                Preferences.getInstance().getString(me, "user", "call")
        );
    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
    }
}
