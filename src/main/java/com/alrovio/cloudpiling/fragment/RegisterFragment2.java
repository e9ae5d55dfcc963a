/*
 * Registration screen hosted by FirstActivity: it collects a mobile number, a password and an SMS
 * code, asks the server to send the code, verifies it, and on success switches the host to tab 3.
 * Submitted values go into the static fields of RegisterForm, which initDatas copies back into the
 * inputs, so they outlive this fragment instance. A successful send starts a 60-second countdown
 * in which a Handler posts one Runnable per second; sendSmsCode, startCountdown, stopCountdown and
 * the error helpers all share the handler, runnable and seconds fields. A failed request on either
 * call opens a dialog whose retry button reruns the same call.
 */
package com.alrovio.cloudpiling.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.FirstActivity;
import com.alrovio.cloudpiling.activity.TestActivity;
import com.alrovio.cloudpiling.activity.WebActivity;
import com.alrovio.cloudpiling.api.ApiClient;
import com.alrovio.cloudpiling.callback.ErrorCallback;
import com.alrovio.cloudpiling.callback.JsonResponseListener;
import com.alrovio.cloudpiling.state.RegisterForm;
import com.alrovio.cloudpiling.view.BaseEditText;
import com.alrovio.pilingmanager.R;
import com.kongzue.baseframework.BaseFragment;
import com.kongzue.baseframework.meta.Level;
import com.kongzue.baseokhttp.util.Parameter;
import com.kongzue.dialog.v2.MessageDialog;
import com.kongzue.dialog.v2.SelectDialog;
import com.kongzue.dialog.v2.WaitDialog;

import org.json.JSONObject;

/**
 * The layout comes from the framework's Level annotation rather than an inflate call, and the
 * views found in initViews must exist in that layout.
 */
@Level(level = R.layout.fragment_regist)
public class RegisterFragment2 extends BaseFragment {

    private ImageView backButton;
    private TextView titleText;
    private ImageView testButton;
    private LinearLayout registBox;
    private BaseEditText usernameEdit;
    private BaseEditText passwordEdit;
    private ImageView passwordToggle;
    private BaseEditText verifyCodeEdit;
    private TextView getCodeButton;
    private ImageView resendCodeButton;
    private TextView codeCountdownText;
    private TextView nextButton;
    private TextView agreementButton;

    /**
     * Tracks whether the password is currently visible so the toggle knows which transformation
     * and icon to switch to next.
     */
    private boolean passwordShown = false;
    /**
     * Non-null while a countdown tick has been scheduled; startCountdown only schedules when this
     * is null, and stopCountdown is what clears it.
     */
    private Handler countdownHandler;
    private Runnable countdownRunnable;
    /**
     * Seconds left before the resend button reappears; each tick decrements it, and setting it to
     * 0 makes the next pending tick end the countdown.
     */
    private int countdownSeconds = 60;

    @Override
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.txt_title);
        testButton = (ImageView) findViewById(R.id.btn_test);
        registBox = (LinearLayout) findViewById(R.id.box_regist);
        usernameEdit = (BaseEditText) findViewById(R.id.edit_username);
        passwordEdit = (BaseEditText) findViewById(R.id.edit_password);
        passwordToggle = (ImageView) findViewById(R.id.btn_password_shown);
        verifyCodeEdit = (BaseEditText) findViewById(R.id.edit_identyCode);
        codeCountdownText = (TextView) findViewById(R.id.txt_getCodeLastSec);
        resendCodeButton = (ImageView) findViewById(R.id.btn_repost_identyCode);
        getCodeButton = (TextView) findViewById(R.id.btn_getIdentyCode);
        nextButton = (TextView) findViewById(R.id.btn_next);
        agreementButton = (TextView) findViewById(R.id.btn_agreement);

        // The test entry is hidden by default in the layout and only shown in client mode.
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
            testButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initDatas() {
        // Restores values left in RegisterForm by an earlier submit, so returning to this tab
        // keeps what was typed.
        if (RegisterForm.mobile != null) {
            usernameEdit.setText(RegisterForm.mobile);
        }
        if (RegisterForm.password != null) {
            passwordEdit.setText(RegisterForm.password);
        }
    }

    @Override
    public void setEvents() {
        agreementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the terms page in WebActivity, passing a title and a URL built from the
                // API base URL.
                startActivity(new Intent(activity, WebActivity.class)
                        .putExtra("title", "服务条款")
                        .putExtra("url", CPApplication.API_BASE_URL + "index.php/index/publics/terms.html"));
            }
        });
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, TestActivity.class));
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitRegister();
            }
        });
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordShown) {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.ico_view_white);
                    passwordShown = false;
                } else {
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.ico_view_white_close);
                    passwordShown = true;
                }
                // Moves the cursor back to the end of the text after the transformation swap, so
                // typing continues after the last character.
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FirstActivity) activity).selectTab(0);
            }
        });

        verifyCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The Done key on the code field submits the form through the next button's click
                // handler.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    nextButton.callOnClick();
                }
                // Returns true for every editor action, so actions other than Done are consumed
                // too and do nothing.
                return true;
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSmsCode();
            }
        });

        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });

        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Once 11 characters are typed, focus jumps to the password; any further edit
                // while the length is still 11 or more refocuses it again.
                if (s.length() >= 11) {
                    passwordEdit.requestFocus();
                }
            }
        });
    }

    private void submitRegister() {
        // RegisterForm is cleared and refilled before validation, so even a rejected submit stores
        // the current input for initDatas.
        RegisterForm.clear();
        RegisterForm.mobile = usernameEdit.getText().toString();
        RegisterForm.password = passwordEdit.getText().toString();
        RegisterForm.code = verifyCodeEdit.getText().toString();
        // Checks run in order and only the first failure is reported: mobile exactly 11
        // characters, password 6 to 20 inclusive, code exactly 6. For example, password "abc12"
        // has length 5 and gets the password dialog even if the code is also wrong.
        if (RegisterForm.mobile.length() != 11) {
            MessageDialog.show(activity, "错误", "请输入正确的手机号", "知道了", null);
        } else if (RegisterForm.password.length() < 6 || RegisterForm.password.length() > 20) {
            MessageDialog.show(activity, "错误", "请输入正确的密码", "知道了", null);
        } else if (RegisterForm.code.length() != 6) {
            MessageDialog.show(activity, "错误", "请输入正确的验证码", "知道了", null);
        } else {
            WaitDialog.show(activity, "请稍候...");
            ApiClient.postSigned(activity, "index.php/member/Publics/apichecksmscode", new Parameter()
                            .add("mobile", usernameEdit.getText().toString())
                            .add("code", verifyCodeEdit.getText().toString())
                    , new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            WaitDialog.dismiss();
                            try {
                                // Status 0 means the code matched; any other status shows the
                                // server's msg text. A missing field or non-JSON reply throws and
                                // is treated like a network error.
                                if (jsonObject.getInt("status") == 0) {
                                    //成功验证code
                                    ((FirstActivity) activity).selectTab(3);
                                } else {
                                    MessageDialog.show(activity, "错误", jsonObject.getString("msg"), "确定", null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showSubmitNetworkError();
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            showSubmitNetworkError();
                        }
                    });
        }
    }

    /**
     * Dismisses the wait dialog first, since this is reached from both the error callback and a
     * parse failure. Retry calls submitRegister again, which rereads all three fields.
     */
    private void showSubmitNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(activity, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                submitRegister();
            }
        });
    }

    private void sendSmsCode() {
        // Only the length of the mobile field is checked before the send request; it must be
        // exactly 11 characters.
        if (usernameEdit.getText().toString().length() != 11) {
            MessageDialog.show(activity, "错误", "请输入正确的手机号", "知道了", null);
        } else {
            ApiClient.postSigned(activity, "index.php/member/Publics/sendsms", new Parameter().add("mobile", usernameEdit.getText().toString()), new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                if (jsonObject.getInt("status") == 0) {
                                    toast("验证码已发送，请注意查收");
                                    // On the first send the get-code button is still visible, so
                                    // stopCountdown does nothing; on a resend it cancels any
                                    // pending tick and nulls the handler so startCountdown can
                                    // schedule again.
                                    stopCountdown();
                                    countdownSeconds = 60;
                                    // Swaps the get-code button for the code field and countdown
                                    // label; once the get-code button is GONE, stopCountdown
                                    // starts acting on later calls.
                                    getCodeButton.setVisibility(View.GONE);
                                    verifyCodeEdit.setVisibility(View.VISIBLE);
                                    verifyCodeEdit.requestFocus();
                                    resendCodeButton.setVisibility(View.GONE);
                                    codeCountdownText.setVisibility(View.VISIBLE);
                                    codeCountdownText.setText("60'");
                                    startCountdown();
                                } else {
                                    MessageDialog.show(activity, "错误", jsonObject.getString("msg"), "确定", null);
                                    // Zeroing the seconds makes any tick still pending end the
                                    // countdown at once: 0 becomes -1 and the resend button is
                                    // shown.
                                    countdownSeconds = 0;
                                    stopCountdown();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showSendCodeNetworkError();
                            }
                        }
                    }, new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            showSendCodeNetworkError();
                        }
                    });
        }
    }

    /**
     * A tick decrements the seconds; while they are above 0 it updates the label, nulls the
     * handler and calls itself, creating a new Handler and Runnable for the next second. From 60
     * the label shows 59' after one second and so on, until the tick that reaches 0 shows the
     * resend button and schedules nothing more.
     */
    private void startCountdown() {
        if (countdownHandler == null) {
            countdownHandler = new Handler();
            // 每秒重新调度一次，直到倒计时结束
            countdownHandler.postDelayed(countdownRunnable = new Runnable() {
                @Override
                public void run() {
                    countdownSeconds--;
                    if (countdownSeconds <= 0) {
                        resendCodeButton.setVisibility(View.VISIBLE);
                        codeCountdownText.setVisibility(View.GONE);
                    } else {
                        codeCountdownText.setVisibility(View.VISIBLE);
                        codeCountdownText.setText(countdownSeconds + "'");
                        // Nulling the handler is what lets the recursive startCountdown call pass
                        // its null check and post the next tick.
                        countdownHandler = null;
                        startCountdown();
                    }
                }
            }, 1000);
        }
    }

    private void showSendCodeNetworkError() {
        SelectDialog.show(activity, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendSmsCode();
            }
        });
        // Zeroing the seconds means a pending tick will end the countdown and show the resend
        // button, so the user can request again.
        countdownSeconds = 0;
    }

    /**
     * Only acts after a code has been sent, which is when the get-code button is GONE. It shows
     * the resend button, hides the label, and cancels the last scheduled Runnable, so later sends
     * can start a fresh countdown.
     */
    public void stopCountdown() {
        if (getCodeButton.getVisibility() == View.GONE) {
            resendCodeButton.setVisibility(View.VISIBLE);
            codeCountdownText.setVisibility(View.GONE);
            if (countdownRunnable != null && countdownHandler != null) {
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownHandler = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the per-second ticks when the fragment is no longer visible; if a countdown was
        // running, the user sees the resend button on return instead of the remaining seconds.
        stopCountdown();
    }
}
