/*
 * Shows the user's stored real name and contact number and lets them change the number or open the
 * password screen. submitContact validates the typed number, posts it through
 * ApiClient.postSigned, and on success writes it back to the same Preferences key that initDatas
 * and the duplicate check read. Connection failures and unreadable replies go to showNetworkError,
 * whose retry reruns submitContact from the start. initDatas also stores this instance in the
 * static AppState.loginActivity field.
 */
package com.alrovio.cloudpiling.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.state.AppState;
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

@Level(level = R.layout.activity_setting_user)
public class SettingUserActivity extends BaseActivity {
    private LinearLayout statusBar;
    private LinearLayout boxBody;
    private ImageView backButton;
    private TextView titleText;
    private ImageView moreButton;
    private TextView realNameText;
    private TextView confirmText;
    private EditText contactEdit;
    private RelativeLayout changePasswordButton;
    private LinearLayout finishButton;

    /**
     * Two checks run in order before any request: length first, then equality with the stored
     * number. With "12345678901" stored, typing "1234567890" fails the first check, and retyping
     * "12345678901" passes it but fails the second, so an unchanged number is never sent.
     */
    private void submitContact() {
        if (contactEdit.getText().toString().length() != 11) {
            MessageDialog.show(me, "错误", "请输入正确的手机号", "知道了", null);
            return;
        }

        if (contactEdit.getText().toString().equals(Preferences.getInstance().getString(me, "user", "call"))) {
            MessageDialog.show(me, "错误", "要修改联系电话，不可与之前的联系电话一致", "知道了", null);
            return;
        }

        // The wait dialog appears only after both checks pass; the response handler and
        // showNetworkError each dismiss it.
        WaitDialog.show(me, "请稍候...");
        ApiClient.postSigned(me, "index.php/member/setting/set_call",
                new Parameter()
                        .add("call", contactEdit.getText().toString()), new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject data) {
                        WaitDialog.dismiss();
                        try {
                            // On status 0 the new number is saved locally before the dialog, so
                            // later duplicate checks and the feedback screen's prefill see it even
                            // if the user leaves by the back button instead of confirming.
                            if (data.getInt("status") == 0) {
                                Preferences.getInstance().setString(me, "user", "call", contactEdit.getText().toString());
                                MessageDialog.show(me, "修改成功", "您的联系方式已成功修改", "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            } else {
                                // Any non-zero status shows the server's msg; a missing status or
                                // msg key throws and is handled as a network error in the catch.
                                MessageDialog.show(me, "错误", data.getString("msg"), "确定", null);
                            }
                        } catch (Exception error) {
                            error.printStackTrace();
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
     * Retry reruns submitContact, so both checks see the current field text again; cancel only
     * closes the dialog and leaves the edit in place.
     */
    private void showNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(me, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                submitContact();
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
        realNameText = (TextView) findViewById(R.id.txt_userRealName);
        confirmText = (TextView) findViewById(R.id.txt_isConfirm);
        contactEdit = (EditText) findViewById(R.id.edit_contactNumber);
        changePasswordButton = (RelativeLayout) findViewById(R.id.btn_changePassword);
        finishButton = (LinearLayout) findViewById(R.id.btn_finish);
    }

    @Override
    public void initDatas(DataBundle savedInstanceState) {
        AppState.loginActivity = this;
        // Both fields come from the "user" preferences, so the screen shows what was last saved
        // locally, including a number saved by an earlier successful submitContact.
        realNameText.setText(Preferences.getInstance().getString(me, "user", "truename"));
        contactEdit.setText(Preferences.getInstance().getString(me, "user", "call"));
    }

    @Override
    public void setEvents() {
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the password screen on top without finishing this one, so backing out of
                // it returns here.
                startActivity(new Intent(me, SettingChangePasswordActivity.class));
            }
        });
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitContact();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
