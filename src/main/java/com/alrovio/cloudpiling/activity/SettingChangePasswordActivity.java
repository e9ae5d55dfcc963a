/*
 * Changes the user's password through the set_password endpoint. submitPasswordChange first checks
 * the field length, then shows a waiting dialog and posts the new password with
 * ApiClient.postSigned. Status 0 gives a success dialog whose button closes the screen. Any other
 * status shows the server's "msg". A response that cannot be parsed and a request error both go to
 * showNetworkError, whose retry button runs submitPasswordChange again. The eye button switches
 * the field between masked and plain text.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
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
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.WaitDialog;
import com.kongzue.dialog.v2.SelectDialog;

import org.json.JSONObject;

@Level(level = R.layout.activity_setting_change_password)
public class SettingChangePasswordActivity extends BaseActivity {

    /**
     * Starts false, so the first tap on the eye button reveals the text and shows the closed-eye
     * icon.
     */
    private boolean passwordVisible;

    /**
     * View绑定
     */
    private LinearLayout boxBody;
    private LinearLayout statusBar;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;

    private EditText passwordEdit;
    private ImageView passwordToggle;
    private LinearLayout finishButton;

    @Override
    public void initViews() {
        boxBody = this.findViewById(R.id.box_body);
        statusBar = this.findViewById(R.id.sys_statusBar);
        backButton = this.findViewById(R.id.btn_back);
        titleText = this.findViewById(R.id.txt_title);
        moreButton = this.findViewById(R.id.btn_more);

        passwordEdit = this.findViewById(R.id.edit_password);
        passwordToggle = this.findViewById(R.id.btn_password_shown);
        finishButton = this.findViewById(R.id.btn_finish);
    }

    @Override
    public void initDatas(DataBundle dataBundle) {

    }

    @Override
    public void setEvents() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPasswordChange();
            }
        });

        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When visible, the field goes back to masking; otherwise
                // HideReturnsTransformationMethod shows the characters as typed.
                if (passwordVisible) {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.ico_view_bice);
                    passwordVisible = false;
                } else {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.ico_view_bice_close);
                    passwordVisible = true;
                }
                // Changing the transformation method moves the cursor, so it is put back after the
                // last character.
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
            }
        });
    }

    private void submitPasswordChange() {
        // The limits are inclusive: "abc12" (5 characters) is rejected, while 6 to 20 characters
        // are sent. The text is not trimmed, so spaces count.
        if (passwordEdit.getText().toString().length() < 6 || passwordEdit.getText().toString().length() > 20) {
            MessageDialog.show(me, "错误",
                    "密码长度不能小于6位，不能大于20位",
                    "知道了", null);
        } else {
            // A waiting dialog stays up during the request. Both onResponse and showNetworkError
            // call WaitDialog.dismiss() before showing any result, so keep that call on every new
            // path.
            WaitDialog.show(me, "请稍候...");
            ApiClient.postSigned(me, "index.php/member/setting/set_password", new Parameter()
                            .add("password", passwordEdit.getText().toString()),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject object) {
                            WaitDialog.dismiss();
                            try {
                                // A missing "status", or a missing "msg" on a failure status,
                                // throws here and ends in the network-error dialog.
                                int status = object.getInt("status");
                                if (status == 0) {
                                    MessageDialog.show(me, "修改成功",
                                            "您的密码已成功修改",
                                            "确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                } else {
                                    MessageDialog.show(me, "错误",
                                            object.getString("msg"),
                                            "确定", null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A parse failure is shown to the user as a network problem, with
                                // the same retry offer.
                                showNetworkError();
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            showNetworkError();
                        }
                    });
        }
    }

    private void showNetworkError() {
        // Dismissing here covers both callers that reach this method, the parse-failure path and
        // the request-error path.
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reads the field again and repeats the length check, so any edit
                        // made since the failure is what gets sent.
                        submitPasswordChange();
                    }
                }
                , "取消", new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog and leaves the screen open with the entered
                    // password.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }
}
