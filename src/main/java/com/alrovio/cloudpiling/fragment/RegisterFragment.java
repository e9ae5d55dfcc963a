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
import com.kongzue.baseframework.O000000o_2;
import com.kongzue.basicplugin.util.O00000Oo_2;

import org.json.JSONObject;

@com.kongzue.baseframework.meta.Level(level = R.layout.fragment_authentication)
public class RegisterFragment extends O000000o_2 {

    private BaseEditText trueNameEdit, idCardEdit, contactPhoneEdit;
    private LinearLayout registerBox;
    private ImageView backButton;
    private TextView titleText, nextButton, agreementButton;

    /**
     * Copies the three fields into RegisterForm before validating, so rejected input is kept there
     * as well. The name must be 1 to 6 characters and the phone exactly 11 characters, with no
     * digit check. The request sends mobile, code and password as already held in RegisterForm,
     * plus truename and call. idNumber is stored but not sent.
     */
    private void submit() {
        String
                trueName = trueNameEdit.getText().toString(),
                idCardNumber = idCardEdit.getText().toString(),
                contactPhone = contactPhoneEdit.getText().toString();
        RegisterForm.truename = trueName;
        RegisterForm.idNumber = idCardNumber;
        RegisterForm.call = contactPhone;
        if (RegisterForm.truename.length() > 6 || RegisterForm.truename.length() <= 0) {
            com.kongzue.dialog.O00000Oo.O00000Oo_2.O000000o(O00000Oo, "错误", "请输入正确的姓名", "知道了", null);
        } else if (RegisterForm.call.length() != 11) {
            com.kongzue.dialog.O00000Oo.O00000Oo_2.O000000o(O00000Oo, "错误", "请输入正确的联系电话", "知道了", null);
        } else {
            com.kongzue.dialog.O00000Oo.O00000o.O000000o(O00000Oo, "请稍候...");
            ApiClient.postSigned(O00000Oo, "index.php/member/Publics/register",
                    new com.kongzue.O000000o.O00000o0.O000000o_2().O000000o("mobile", RegisterForm.mobile).O000000o("code", RegisterForm.code).O000000o("password", RegisterForm.password).O000000o("truename", RegisterForm.truename).O000000o("call", RegisterForm.call), new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject data) {
                            com.kongzue.dialog.O00000Oo.O00000o.O00000oO();
                            try {
                                // Status 0 is success. Any other status shows the server's msg in
                                // an error dialog.
                                if (data.getInt("status") == 0) {
                                    JSONObject user = data.getJSONObject("data").getJSONObject("list");
                                    RegisterFragment.this.O000000o("注册成功");
                                    // This runs before the user fields are read. If a later key is
                                    // missing, the retry offered by showNetworkError sends an
                                    // empty mobile, code and password.
                                    RegisterForm.clear();
                                    // A missing key or wrong type throws into the catch below.
                                    // Values saved before that key stay saved, and goToMain is not
                                    // reached.
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "uid", user.getInt("uid"));
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "mobile", user.getString("mobile"));
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "avatar", user.getString("avatar"));
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "nickname", user.getString("nickname"));
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "truename", user.getString("truename"));
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "idnumber", user.getString("idnumber"));
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "is_create", user.getInt("is_create"));
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "token", user.getString("token"));
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "call", user.getString("call"));
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "is_driver", user.getInt("is_driver"));
                                    O00000Oo_2.O000000o().O000000o(O00000Oo, "user", "company_name", user.getString("company_name"));
                                    goToMain();
                                } else {
                                    com.kongzue.dialog.O00000Oo.O00000Oo_2.O000000o(O00000Oo, "错误", data.getString("msg"), "确定", null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Parse failures are reported the same way as connection errors,
                                // with the same retry.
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
        startActivity(new Intent(O00000Oo, MainActivity.class));
        // SDK is a string, and Integer.valueOf throws if it is not numeric.
        if (Integer.valueOf(Build.VERSION.SDK) > 5) {
            getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
        }
        // Finished after the start call, so Back does not return to this screen.
        O00000Oo.finish();
    }

    @Override
    public void O000000o() {
        backButton = (ImageView) O000000o(R.id.btn_back);
        titleText = (TextView) O000000o(R.id.txt_title);
        registerBox = (LinearLayout) O000000o(R.id.box_regist);

        trueNameEdit = (BaseEditText) O000000o(R.id.edit_trueName);
        idCardEdit = (BaseEditText) O000000o(R.id.edit_idCardNumber);
        contactPhoneEdit = (BaseEditText) O000000o(R.id.edit_contactPhone);

        nextButton = (TextView) O000000o(R.id.btn_next);
        agreementButton = (TextView) O000000o(R.id.btn_agreement);
    }

    @Override
    public void O00000Oo() {

    }

    /**
     * Retry reruns submit with the fields' current text, including any edits made since the
     * failure. Cancel only closes the dialog.
     */
    public void showNetworkError() {
        com.kongzue.dialog.O00000Oo.O00000o.O00000oO();
        com.kongzue.dialog.O00000Oo.O00000o0_2.O000000o(O00000Oo, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submit();
            }
        }, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
    }

    @Override
    public void O00000o0() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FirstActivity) O00000Oo).selectTab(0);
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
                if (i == EditorInfo.IME_ACTION_DONE) {
                    nextButton.callOnClick();
                }
                // Returns true for every action, so actions other than DONE are consumed too.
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
                // Fires on every change while the length is 18 or more. Editing a full number
                // therefore keeps moving focus to the phone field.
                if (editable.length() >= 18) {
                    contactPhoneEdit.requestFocus();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // On every resume, this replaces whatever was typed with RegisterForm.mobile.
        contactPhoneEdit.setText(RegisterForm.mobile);
        super.onResume();
    }
}
