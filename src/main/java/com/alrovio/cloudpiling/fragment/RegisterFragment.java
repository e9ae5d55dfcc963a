/*
 * Collects the name, ID number and contact phone for registration, checks the lengths of the name
 * and phone, and posts them to the register endpoint together with the mobile, code and password
 * held in RegisterForm. The base framework calls initViews to bind the widgets and setEvents to
 * wire them, and both the Next button and the keyboard Done action run submit. When the reply has
 * a zero status, the returned user record is written to the "user" preferences and MainActivity
 * replaces the host activity. A network failure or an unreadable reply opens a dialog whose retry
 * runs submit again.
 */
package com.alrovio.cloudpiling.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.FirstActivity;
import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.state.RegisterForm;
import com.alrovio.cloudpiling.view.BaseEditText;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.basicplugin.util.Preferences;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;
import com.kongzue.dialog.v2.WaitDialog;

import org.json.JSONObject;

@Level(level = R.layout.fragment_authentication)
public class RegisterFragment extends BaseFragment {

    private BaseEditText trueNameEdit, idCardEdit, contactPhoneEdit;
    private LinearLayout registerBox;
    private ImageView backButton;
    private TextView titleText, nextButton, agreementButton;

    /**
     * The three inputs are copied into RegisterForm before validation, so they stay stored even
     * when a check fails. Only the name and the phone are validated here.
     */
    private void submit() {
        String
                trueName = trueNameEdit.getText().toString(),
                idCardNumber = idCardEdit.getText().toString(),
                contactPhone = contactPhoneEdit.getText().toString();
        RegisterForm.truename = trueName;
        RegisterForm.idNumber = idCardNumber;
        RegisterForm.call = contactPhone;
        // The name must be 1 to 6 characters long: an empty field or a 7-character name is
        // rejected, and a 2-character name passes.
        if (RegisterForm.truename.length() > 6 || RegisterForm.truename.length() <= 0) {
            MessageDialog.show(activity, "错误", "请输入正确的姓名", "知道了", null);
        } else if (RegisterForm.call.length() != 11) {
            MessageDialog.show(activity, "错误", "请输入正确的联系电话", "知道了", null);
        } else {
            // This is reached only when both checks pass. The phone check counts characters only,
            // so any 11-character text is accepted, whether or not it is all digits.
            WaitDialog.show(activity, "请稍候...");
            // The mobile, code and password are read from RegisterForm as they are currently
            // stored. The wait dialog is dismissed in every outcome, either in onResponse or in
            // showNetworkError.
            ApiClient.postSigned(activity, "index.php/member/Publics/register",
                    new Parameter().add("mobile", RegisterForm.mobile).add("code", RegisterForm.code).add("password", RegisterForm.password).add("truename", RegisterForm.truename).add("call", RegisterForm.call), new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject data) {
                            WaitDialog.dismiss();
                            try {
                                // A status of 0 means success, and any other status shows the
                                // server's msg text. A missing key or a wrong type in the reply
                                // throws, and the catch handles that the same way as a network
                                // failure.
                                if (data.getInt("status") == 0) {
                                    JSONObject user = data.getJSONObject("data").getJSONObject("list");
                                    toast("注册成功");
                                    RegisterForm.clear();
                                    // Each value is stored under the "user" preference group.
                                    // getInt and getString throw when a key is absent, so all
                                    // eleven keys must be present for the login to reach goToMain.
                                    Preferences.getInstance().setInt(activity, "user", "uid", user.getInt("uid"));
                                    Preferences.getInstance().setString(activity, "user", "mobile", user.getString("mobile"));
                                    Preferences.getInstance().setString(activity, "user", "avatar", user.getString("avatar"));
                                    Preferences.getInstance().setString(activity, "user", "nickname", user.getString("nickname"));
                                    Preferences.getInstance().setString(activity, "user", "truename", user.getString("truename"));
                                    Preferences.getInstance().setString(activity, "user", "idnumber", user.getString("idnumber"));
                                    Preferences.getInstance().setInt(activity, "user", "is_create", user.getInt("is_create"));
                                    Preferences.getInstance().setString(activity, "user", "token", user.getString("token"));
                                    Preferences.getInstance().setString(activity, "user", "call", user.getString("call"));
                                    Preferences.getInstance().setInt(activity, "user", "is_driver", user.getInt("is_driver"));
                                    Preferences.getInstance().setString(activity, "user", "company_name", user.getString("company_name"));
                                    goToMain();
                                } else {
                                    MessageDialog.show(activity, "错误", data.getString("msg"), "确定", null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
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

    private void goToMain() {
        startActivity(new Intent(activity, MainActivity.class));
        // Build.VERSION.SDK holds the API level as a string, so it is parsed first. The fade
        // transition is applied only above level 5.
        if (Integer.valueOf(Build.VERSION.SDK) > 5) {
            getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
        }
        // Finishing the host activity keeps the registration screen off the back stack once
        // MainActivity opens.
        activity.finish();
    }

    @Override
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        registerBox = (LinearLayout) findViewById(R.id.box_regist);

        trueNameEdit = (BaseEditText) findViewById(R.id.edit_trueName);
        idCardEdit = (BaseEditText) findViewById(R.id.edit_idCardNumber);
        contactPhoneEdit = (BaseEditText) findViewById(R.id.edit_contactPhone);

        nextButton = (TextView) findViewById(R.id.btn_next);
        agreementButton = (TextView) findViewById(R.id.btn_agreement);
    }

    @Override
    public void initDatas() {

    }

    public void showNetworkError() {
        // The wait dialog is dismissed here because the error callback reaches this method without
        // closing it.
        WaitDialog.dismiss();
        SelectDialog.show(activity, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Retry reads the input fields again, so any edits made in the meantime are what
                // gets submitted. Cancel only closes the dialog.
                submit();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }

    @Override
    public void setEvents() {
        // The host must be a FirstActivity, because the cast fails otherwise. The back button
        // switches that activity to tab 0.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FirstActivity) activity).selectTab(0);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        contactPhoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The listener returns true for every action, so it also consumes actions other
                // than Done.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    nextButton.callOnClick();
                }
                return true;
            }
        });
        // Move on to the phone field once 18 characters have been entered
        idCardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The check uses >= so that focus also moves when the text grows past 18
                // characters, for example when a longer value is pasted.
                if (editable.length() >= 18) {
                    contactPhoneEdit.requestFocus();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Every resume fills the phone field from RegisterForm.mobile and replaces whatever the
        // user had typed there.
        contactPhoneEdit.setText(RegisterForm.mobile);
        super.onResume();
    }
}
