/*
 * Runs a login screen where the user enters an 11-character mobile number, requests a one-time
 * code from the server and then signs in with that code. sendCode posts the number and, on
 * success, reveals the code field and starts a 60-second countdown that gates the resend button.
 * login posts the number and code, saves the returned user profile into the "user" preferences,
 * and hands off to MainActivity. The countdown state (countdownSeconds, countdownHandler,
 * countdownRunnable) is shared by sendCode, startCountdown, resetCountdown and onStop, and the
 * countdown must be reset before a new one is started.
 */
package com.alrovio.cloudpiling.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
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

@Level(level = R.layout.fragment_login_by_identify)
public class LoginByIdentifyFragment extends BaseFragment {

    private LinearLayout boxTitle;
    private TextView titleText;
    private TextView tipText;
    private LinearLayout loginBox;
    private BaseEditText usernameEdit;
    private BaseEditText identyCodeEdit;
    private TextView getCodeButton;
    private ImageView repostCodeButton;
    private TextView codeCountdownText;
    private TextView loginButton;
    private TextView loginByPasswordButton;

    /**
     * Seconds left before the code can be requested again; each tick of the countdown decrements
     * it, and setting it to 0 ends a running countdown on its next tick.
     */
    private int countdownSeconds = 60;
    /**
     * Acts as a guard: startCountdown schedules a tick only while this is null, so it must be
     * cleared before a new countdown can begin.
     */
    private Handler countdownHandler;
    private Runnable countdownRunnable;

    // Binds the layout's views
    @Override
    public void initViews() {
        boxTitle = (LinearLayout) findViewById(R.id.box_title);
        titleText = (TextView) findViewById(R.id.txt_title);
        tipText = (TextView) findViewById(R.id.txt_tip);
        loginBox = (LinearLayout) findViewById(R.id.box_login);
        usernameEdit = (BaseEditText) findViewById(R.id.edit_username);
        identyCodeEdit = (BaseEditText) findViewById(R.id.edit_identyCode);
        codeCountdownText = (TextView) findViewById(R.id.txt_getCodeLastSec);
        repostCodeButton = (ImageView) findViewById(R.id.btn_repost_identyCode);
        getCodeButton = (TextView) findViewById(R.id.btn_getIdentyCode);
        loginButton = (TextView) findViewById(R.id.btn_login);
        loginByPasswordButton = (TextView) findViewById(R.id.btn_loginByPassword);
    }

    // Prefills the mobile number remembered from registration
    @Override
    public void initDatas() {
        if (!RegisterForm.mobile.isEmpty()) {
            usernameEdit.setText(RegisterForm.mobile);
        }
    }

    // Sets up the click, text and editor listeners
    @Override
    public void setEvents() {
        //去登录界面
        loginByPasswordButton.setOnClickListener(new View.OnClickListener() {
            // Switches the host FirstActivity to its first tab, which assumes this fragment is
            // always hosted by FirstActivity.
            @Override
            public void onClick(View v) {
                ((FirstActivity) activity).selectTab(0);
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode();
            }
        });

        repostCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode();
            }
        });

        usernameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Sends a request once the text reaches 11 characters, unless a resend countdown
                // is running.
                if(editable.length() == 11 && codeCountdownText.getVisibility() != View.VISIBLE) {
                    getCodeButton.callOnClick();
                }
            }
        });

        identyCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.callOnClick();
                }

                // Returning true consumes every editor action, not just Done, so the keyboard's
                // default handling never runs for this field.
                return true;

            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

    }

    /**
     * Validates the number locally and then requests an SMS code; a status of 0 switches the UI
     * into "code sent" mode, while any other status shows the server's msg and leaves the resend
     * button available.
     */
    private void sendCode() {
        if (usernameEdit.getText().toString().length() != 11) {
            MessageDialog.show(activity, "错误", "请输入正确的手机号", "知道了", null);
            return;
        }
        ApiClient.postSigned(activity, "index.php/member/Publics/sendsms",
                new Parameter().add("mobile", usernameEdit.getText().toString()), new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            if (jsonObject.getInt("status") == 0) {
                                toast("验证码已发送，请注意查收");
                                // After a previous countdown finishes, the handler stays non-null,
                                // so this reset (which nulls it) is what lets startCountdown
                                // schedule a fresh countdown on a resend.
                                resetCountdown();
                                countdownSeconds = 60;
                                getCodeButton.setVisibility(View.GONE);
                                identyCodeEdit.setVisibility(View.VISIBLE);
                                identyCodeEdit.requestFocus();
                                repostCodeButton.setVisibility(View.GONE);
                                codeCountdownText.setVisibility(View.VISIBLE);
                                codeCountdownText.setText("60'");
                                startCountdown();
                            } else {
                                MessageDialog.show(activity, "错误", jsonObject.getString("msg"), "确定", null);
                                // Zeroing the seconds makes any still-pending tick end the
                                // countdown, and resetCountdown shows the resend button so the
                                // user can try again.
                                countdownSeconds = 0;
                                resetCountdown();
                            }
                        } catch (Exception e) {
                            // A response missing status or msg also lands here and is reported as
                            // a network problem with a retry option.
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

    /**
     * Offers a retry that calls sendCode again, and zeroes the seconds so a running countdown
     * stops at its next tick instead of blocking a resend.
     */
    private void showSendCodeNetworkError() {
        SelectDialog.show(activity, "网络异常", "无法连接到网络，请重试或取消",
                "重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sendCode();
                    }
                });
        countdownSeconds = 0;

    }

    // Ticks once a second until the code can be requested again
    private void startCountdown() {
        // Each tick clears the handler and calls this method again, so exactly one delayed
        // runnable is pending at a time. Starting from 60, the first tick shows 59', and the 60th
        // tick reaches 0, hiding the seconds and showing the resend button, about a minute after
        // sending.
        if (countdownHandler == null) {
            countdownHandler = new Handler();
            countdownHandler.postDelayed(countdownRunnable = new Runnable() {
                @Override
                public void run() {
                    countdownSeconds--;
                    if (countdownSeconds <= 0) {
                        repostCodeButton.setVisibility(View.VISIBLE);
                        codeCountdownText.setVisibility(View.GONE);
                    } else {
                        codeCountdownText.setVisibility(View.VISIBLE);
                        codeCountdownText.setText(countdownSeconds + "'");
                        // Nulling the handler here is what lets the recursive call pass the guard
                        // and schedule the next tick; on the final tick it is left set.
                        countdownHandler = null;
                        startCountdown();
                    }
                }
            }, 1000);
        }
    }

    /**
     * Does nothing until a code has been requested (getCodeButton is hidden only then); afterwards
     * it cancels the pending tick and immediately swaps the seconds for the resend button.
     * countdownSeconds itself is not changed.
     */
    public void resetCountdown() {
        if (getCodeButton.getVisibility() == View.GONE) {
            repostCodeButton.setVisibility(View.VISIBLE);
            codeCountdownText.setVisibility(View.GONE);
            if (countdownRunnable != null && countdownHandler != null) {
                countdownHandler.removeCallbacks(countdownRunnable);
                countdownHandler = null;
            }
        }
    }

    /**
     * Dismisses the wait dialog first so the retry dialog is not left behind a spinner; choosing
     * retry runs the whole login flow again, including validation.
     */
    private void showLoginNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(activity, "网络异常", "无法连接到网络，请重试或取消",
                "重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        login();
                    }
                });
    }


    /**
     * In client mode the function skips validation and the server call entirely and goes straight
     * to the main screen.
     */
    private void login() {
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
            goToMainActivity();
            return;
        }
        if (usernameEdit.getText().toString().length() != 11) {
            MessageDialog.show(activity, "错误", "请输入正确的手机号", "知道了", null);
            return;
        }
        // Accepts codes of 6 to 20 characters inclusive, so a 5-character code is rejected here
        // without contacting the server.
        if (identyCodeEdit.getText().toString().length() < 6 || identyCodeEdit.getText().toString().length() > 20) {
            MessageDialog.show(activity, "错误", "请输入正确的验证码", "知道了", null);
            return;
        }
        WaitDialog.show(activity, "请稍候");
        ApiClient.postSigned(activity, "index.php/member/Publics/signin_code",
                new Parameter().add("mobile", usernameEdit.getText().toString())
                        .add("code", identyCodeEdit.getText().toString()), new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        WaitDialog.dismiss();
                        try {
                            if (jsonObject.getInt("status") == 0) {
                                // The profile is read from data.list; each listed key must be
                                // present with the right type, or the resulting exception sends
                                // the user to the retry dialog.
                                jsonObject = jsonObject.getJSONObject("data").getJSONObject("list");
                                toast("欢迎回来，" + jsonObject.getString("truename"));
                                // These entries all go into the "user" preferences group, which is
                                // how other screens can read the signed-in uid, token and profile
                                // after this activity finishes.
                                Preferences.getInstance().setInt(activity, "user", "uid", jsonObject.getInt("uid"));
                                Preferences.getInstance().setString(activity, "user", "mobile", jsonObject.getString("mobile"));
                                Preferences.getInstance().setString(activity, "user", "avatar", jsonObject.getString("avatar"));
                                Preferences.getInstance().setString(activity, "user", "nickname", jsonObject.getString("nickname"));
                                Preferences.getInstance().setString(activity, "user", "truename", jsonObject.getString("truename"));
                                Preferences.getInstance().setString(activity, "user", "idnumber", jsonObject.getString("idnumber"));
                                Preferences.getInstance().setInt(activity, "user", "is_create", jsonObject.getInt("is_create"));
                                Preferences.getInstance().setString(activity, "user", "token", jsonObject.getString("token"));
                                Preferences.getInstance().setString(activity, "user", "call", jsonObject.getString("call"));
                                Preferences.getInstance().setInt(activity, "user", "is_driver", jsonObject.getInt("is_driver"));
                                Preferences.getInstance().setString(activity, "user", "company_name", jsonObject.getString("company_name"));
                                goToMainActivity();
                            } else {
                                // A non-zero status shows the server's msg and keeps the typed
                                // number and code so the user can correct and resubmit.
                                MessageDialog.show(activity, "登录失败", jsonObject.getString("msg"), "确定", null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showLoginNetworkError();
                        }
                    }
                }, new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        showLoginNetworkError();
                    }
                });
    }

    /**
     * Opens MainActivity and finishes the host activity, so pressing back from the main screen
     * does not return to login.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(activity, MainActivity.class);
        startActivity(intent);
        // Build.VERSION.SDK is the API level as a string, so it is parsed before the comparison;
        // on levels above 5 a fade/hold transition replaces the default animation.
        if (Integer.valueOf(Build.VERSION.SDK) > 5) {
            getActivity().overridePendingTransition(R.anim.fade, R.anim.hold);
        }
        activity.finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the pending tick when the fragment leaves the screen and shows the resend button,
        // so no countdown keeps updating hidden views.
        resetCountdown();
    }
}
