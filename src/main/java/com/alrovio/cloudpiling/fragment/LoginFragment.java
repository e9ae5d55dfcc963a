/*
 * Runs the login screen. On first entry it reads the stored "user" mobile and true name. If the
 * mobile is empty, it animates the title up and fades in the form. Otherwise it greets the stored
 * user and calls enterMain on the host after two seconds. Password login checks the typed fields,
 * posts them to the sign-in endpoint and, on status 0, writes the returned user object into
 * preferences before entering the main screen. The code-login and register buttons copy the typed
 * fields into RegisterForm's static fields before switching tabs. Every network or parse failure
 * goes to showNetworkError, whose "重试" button runs attemptLogin again.
 */
package com.alrovio.cloudpiling.fragment;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrovio.cloudpiling.CPApplication;
import com.alrovio.cloudpiling.FirstActivity;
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

/**
 * Login page hosted by FirstActivity; every cast of activity to FirstActivity assumes that host.
 * It offers password login, a switch to code login (tab 2) and to registration (tab 1), and skips
 * the form when a mobile number is already stored.
 */
@Level(level = R.layout.fragment_login)
public class LoginFragment extends BaseFragment {
    
    /**
     * Target Y for the title box, set on first entry to loginBox's top minus 50dp; later initDatas
     * calls move the title back to this value.
     */
    private float boxStartY;
    /**
     * Delay in milliseconds before the title moves and the tip text changes; the form fade starts
     * 300 ms after it, so 1000 gives a fade from 1300 to 1800 ms.
     */
    private int animDelay = 1000;
    /**
     * True while the password is shown as plain text; only the eye button flips it, and each flip
     * swaps the transformation method and the icon together.
     */
    private boolean passwordShown = false;
    
    private LinearLayout titleBox;
    private TextView titleText;
    private TextView tipText;
    private LinearLayout loginBox;
    private BaseEditText usernameEdit;
    private BaseEditText passwordEdit;
    private ImageView passwordToggle;
    private TextView loginButton;
    private TextView loginByCodeButton;
    private TextView registButton;
    
    /**
     * Set on the first initDatas() call. Later calls only move the title back instead of reading
     * stored user data again.
     */
    private boolean entered = false;
    /**
     * Filled from the "user" preferences on first entry; whether it is empty decides between
     * showing the form and skipping straight to the main screen.
     */
    private String savedMobile;
    private String savedTruename;
    
    @Override
    public void initViews() {
        titleBox = (LinearLayout) findViewById(R.id.box_title);
        titleText = (TextView) findViewById(R.id.txt_title);
        tipText = (TextView) findViewById(R.id.txt_tip);
        loginBox = (LinearLayout) findViewById(R.id.box_login);
        usernameEdit = (BaseEditText) findViewById(R.id.edit_username);
        passwordEdit = (BaseEditText) findViewById(R.id.edit_password);
        passwordToggle = (ImageView) findViewById(R.id.btn_password_shown);
        loginButton = (TextView) findViewById(R.id.btn_login);
        loginByCodeButton = (TextView) findViewById(R.id.btn_loginByIdentifyCode);
        registButton = (TextView) findViewById(R.id.btn_regist);
    }
    
    @Override
    public void initDatas() {
        if (entered) {
            log(">>>" + (loginBox.getY() - dip2px(50f)));
            // Returning to this fragment puts the title box back at the Y computed on first entry.
            moveAnimation(titleBox, "Y", boxStartY, 1);
            tipText.setText("登录");
        } else {
            entered = true;
            savedMobile = Preferences.getInstance().getString(activity, "user", "mobile");
            savedTruename = Preferences.getInstance().getString(activity, "user", "truename");
            if (savedMobile.isEmpty()) {
                // Posted to the view queue so it runs after layout; loginBox.getY() read before
                // layout would not give the box's laid-out position.
                titleBox.post(new Runnable() {
                    @Override
                    public void run() {
                        // For example, with loginBox at y = 600 px on a 3x screen, 50dp is 150 px,
                        // so the title ends at 450 px, just above the form.
                        boxStartY = loginBox.getY() - dip2px(50f);
                        moveAnimation(titleBox, "Y", boxStartY, 700, animDelay);
                        // Changes the tip text once animDelay has passed, the same delay given to
                        // the title move.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tipText.setText("登录");
                            }
                        }, animDelay);
                        
                        // One AlphaAnimation instance is started on both the form and the register
                        // button, so they fade in together: 500 ms long, starting animDelay + 300
                        // ms later.
                        AlphaAnimation animation = new AlphaAnimation(0, 1);
                        animation.setDuration(500);
                        animation.setStartOffset(animDelay + 300);
                        // The form is made visible before the fade starts, otherwise the animation
                        // would run on a view that is not drawn.
                        loginBox.setVisibility(View.VISIBLE);
                        loginBox.startAnimation(animation);
                        registButton.startAnimation(animation);
                    }
                });
            } else {
                // A stored user sees only the greeting, so the form and register button are
                // removed from layout.
                loginBox.setVisibility(View.GONE);
                registButton.setVisibility(View.GONE);
                tipText.setText("欢迎您，" +savedTruename);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigateToMain();   //已登录，延时跳转
                    }
                },2000);
            }
        }
    }
    
    @Override
    public void setEvents() {
        loginByCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // RegisterForm's static field carries the typed number over to the code-login tab
                // (tab 2), which runs in the same host activity.
                RegisterForm.mobile = usernameEdit.getText().toString();
                ((FirstActivity) activity).selectTab(2);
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
                    // HideReturnsTransformationMethod shows the characters as typed, while
                    // PasswordTransformationMethod above masks them.
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    passwordToggle.setImageResource(R.mipmap.ico_view_white_close);
                    passwordShown = true;
                }
                // Puts the cursor back at the end of the text after the switch.
                passwordEdit.setSelection(passwordEdit.getText().toString().length());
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
                // Moves focus to the password field once 11 characters are typed, matching the
                // exact length attemptLogin requires; it fires on every edit while the length
                // stays at 11 or more.
                if (s.length() >= 11) passwordEdit.requestFocus();
            }
        });
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action submits the form through the login button's own
                // listener.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.callOnClick();
                }
                // Returning true reports every editor action as handled, not just Done.
                return true;
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        
        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both typed fields are handed to the registration tab (tab 1) through
                // RegisterForm's static fields.
                RegisterForm.mobile = usernameEdit.getText().toString();
                RegisterForm.password = passwordEdit.getText().toString();
                ((FirstActivity) activity).selectTab(1);
            }
        });
    }
    
    private void attemptLogin() {
        // In client mode login skips validation and the network and goes straight to the main
        // screen.
        if (CPApplication.getMode() == CPApplication.MODE_CLIENT) {
            navigateToMain();
        } else {
            // Only the length is checked: "1380013800" (10) and 12-character input are rejected,
            // and any 11 characters pass.
            if (usernameEdit.getText().toString().length() != 11) {
                MessageDialog.show(activity, "错误", "请输入正确的手机号", "知道了", null);
                return;
            }
            // Accepts 6 to 20 characters inclusive: 5 is rejected, 6 and 20 pass, 21 is rejected.
            if (passwordEdit.getText().toString().length() < 6 || passwordEdit.getText().toString().length() > 20) {
                MessageDialog.show(activity, "错误", "请输入正确的密码", "知道了", null);
                return;
            }
            // The wait dialog stays up until a reply; the response path dismisses it first, and
            // the error path dismisses it inside showNetworkError.
            WaitDialog.show(activity, "请稍候");
            ApiClient.postSigned(activity,
                    "index.php/member/Publics/signin",
                    new Parameter()
                            .add("mobile", usernameEdit.getText().toString())
                            .add("password", passwordEdit.getText().toString()),
                    new JsonResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            WaitDialog.dismiss();
                            try {
                                // Status 0 means success; any other status shows the server's
                                // "msg" text and leaves the user on the form.
                                if (response.getInt("status") == 0) {
                                    // The user record sits at data.list; a missing key here or
                                    // below throws into the catch and shows the network dialog.
                                    JSONObject userJson = response.getJSONObject("data").getJSONObject("list");
                                    
                                    toast("欢迎回来，" + userJson.getString("truename"));
                                    
                                    // These "user" entries are what initDatas() reads on the next
                                    // entry; a stored non-empty mobile makes it skip the form.
                                    Preferences.getInstance().setInt(activity, "user", "uid", userJson.getInt("uid"));
                                    Preferences.getInstance().setString(activity, "user", "mobile", userJson.getString("mobile"));
                                    Preferences.getInstance().setString(activity, "user", "avatar", userJson.getString("avatar"));
                                    Preferences.getInstance().setString(activity, "user", "nickname", userJson.getString("nickname"));
                                    Preferences.getInstance().setString(activity, "user", "truename", userJson.getString("truename"));
                                    Preferences.getInstance().setString(activity, "user", "idnumber", userJson.getString("idnumber"));
                                    Preferences.getInstance().setInt(activity, "user", "is_create", userJson.getInt("is_create"));
                                    Preferences.getInstance().setString(activity, "user", "token", userJson.getString("token"));
                                    Preferences.getInstance().setString(activity, "user", "call", userJson.getString("call"));
                                    Preferences.getInstance().setInt(activity, "user", "is_driver", userJson.getInt("is_driver"));
                                    Preferences.getInstance().setString(activity, "user", "company_name", userJson.getString("company_name"));
                                    
                                    navigateToMain();
                                } else {
                                    MessageDialog.show(activity, "登录失败", response.getString("msg"), "确定", null);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showNetworkError();
                            }
                        }
                        
                    },
                    new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            showNetworkError();
                        }
                    }
            );
        }
    }
    
    
    /**
     * Shared failure path for the request error and bad responses; the retry button re-runs
     * attemptLogin, which checks the current field values again and posts a new request.
     */
    private void showNetworkError() {
        WaitDialog.dismiss();
        SelectDialog.show(activity, "网络异常", "无法连接到网络，请重试或取消", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                attemptLogin();
            }
        });
    }
    
    
    /**
     * Assumes the host is FirstActivity, as the tab switches do; both the stored-user path and the
     * success path end here.
     */
    private void navigateToMain() {
        ((FirstActivity)activity).enterMain();
    }
}
