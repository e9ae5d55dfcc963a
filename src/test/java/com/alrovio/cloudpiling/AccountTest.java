/*
 * Robolectric tests of the account flows: permission prompts, password and code login, two-step
 * registration, terms pages, logout, a login from another phone, and the screen that other apps
 * call to share the login. Each test seeds users on the in-process stub server from AppTest,
 * drives the screens through their views, and waits for dialogs, toasts and started activities. It
 * then checks what the screen shows, what the server's Store holds, and what the app wrote to its
 * "user" preferences.
 */
package com.alrovio.cloudpiling;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.AuthenticationActivity;
import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.SettingAboutActivity;
import com.alrovio.cloudpiling.activity.WebActivity;
import com.alrovio.cloudpiling.fragment.LoginByIdentifyFragment;
import com.alrovio.cloudpiling.fragment.LoginFragment;
import com.alrovio.cloudpiling.fragment.RegisterFragment;
import com.alrovio.cloudpiling.fragment.RegisterFragment2;
import com.alrovio.pilingmanager.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import stubserver.PilingServer;
import stubserver.Store;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Permissions, login, registration, terms, logout and the login shared with a companion app. */
public class AccountTest extends AppTest {

    /**
     * M is an 11-digit mobile and PW a 7-character password, both accepted by the forms; COMPANION
     * is the package that the authentication screen expects as its caller.
     */
    private static final String M = "13800000001", PW = "secret1", COMPANION = "com.alrovio.cpbasestationsetting";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so the permission check and the greeting of the login
     * screen have already run when this returns.
     */
    private static FirstActivity first() {
        return Robolectric.buildActivity(FirstActivity.class).setup().get();
    }

    private static Class<?> tab(FirstActivity first) {
        // Reads the fragment in the content container; it throws if no fragment has been attached
        // there.
        Fragment shown = first.getSupportFragmentManager().findFragmentById(R.id.content);
        return shown.getClass();
    }

    /**
     * idleFor advances the paused main looper's clock, so delayed posts such as the code countdown
     * or the splash wait run at once.
     */
    private static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String stored(String key) {
        // Mode 0 is MODE_PRIVATE; the "user" file is the one Preferences writes, and a missing key
        // reads as "".
        return app.getSharedPreferences("user", 0).getString(key, "");
    }

    /** Answers the app's last permission request as the system would, with these results. */
    private static void answerPermissions(FirstActivity first, int... results) {
        ShadowActivity.PermissionsRequest request = shadowOf(first).getLastRequestedPermission();
        // The joined names check both permissions and their order, location first, in one assert.
        assertEquals(ACCESS_FINE_LOCATION + CAMERA, request.requestedPermissions[0] + request.requestedPermissions[1]);
        // The app's own callback then decides on the toast, the dialog and the next screen.
        first.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    private static void clickSetting(MainActivity main, int position) {
        click(main, R.id.radio_main_setting);
        ListView list = main.findViewById(R.id.list_setting);
        // The adapter builds the row view, and its position doubles as the row id; here 5 opens
        // About and 8 logs out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void permissionsRefusedPointToTheSettingsAndCloseLeaves() {
        // Denied before the screen is built, so the explanation dialog appears during creation.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, CAMERA);
        FirstActivity first = first();
        assertTrue(dialogText(), dialogText().contains("相机：用于扫描设备二维码"));
        clickDialogButton("去授权");
        // One denial out of two is enough for the failure toast and the jump to the app's settings
        // page.
        answerPermissions(first, PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals("授权失败，请进入设置手动开启权限", toast());
        Intent settings = shadowOf(first).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for the application id, which differs from the Java package
        // of the code.
        assertEquals("package:com.alrovio.pilingmanager", settings.getDataString());
        clickDialogButton("取消");
        // Cancelling the dialog leaves the app by finishing the login screen.
        assertTrue(first.isFinishing());
    }

    @Test
    public void permissionsGrantedEnterTheStoredAccount() {
        server.addUser(M, PW, "张三");
        // A stored account would normally take the next login screen into MainActivity after the
        // greeting.
        login(M, PW);
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, CAMERA);
        FirstActivity first = first();
        // Three seconds pass the 2 s greeting wait, so an empty start queue shows that the missing
        // permissions hold the app back.
        later(3);
        assertNull("entered without the permissions", shadowOf(first).peekNextStartedActivity());
        clickDialogButton("去授权");
        // Granted on the shadow before the answer, so any later permission check in the app also
        // sees them.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, CAMERA);
        answerPermissions(first, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals("授权成功", toast());
        // The permission dialog is gone once both are granted.
        assertEquals("", dialogText());
        next(first, MainActivity.class);
    }

    @Test
    public void tabsCarryTheTypedValuesAndBackReturnsToLogin() {
        FirstActivity first = first();
        type(first, R.id.edit_username, M);
        type(first, R.id.edit_password, PW);
        TextView password = first.findViewById(R.id.edit_password);
        // The first click shows the password in clear text and the second hides it again.
        click(first, R.id.btn_password_shown);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(first, R.id.btn_password_shown);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        click(first, R.id.btn_regist);
        assertEquals(RegisterFragment2.class, tab(first));
        // The register tab takes over both the typed mobile and the typed password.
        assertEquals(M + PW, text(first, R.id.edit_username) + text(first, R.id.edit_password));
        click(first, R.id.btn_back);
        assertLoginForm(first);

        click(first, R.id.btn_loginByIdentifyCode);
        assertEquals(LoginByIdentifyFragment.class, tab(first));
        // The code-login tab takes over only the mobile.
        assertEquals(M, text(first, R.id.edit_username));
        click(first, R.id.btn_loginByPassword);
        assertLoginForm(first);

        click(first, R.id.btn_regist);
        // Back on a secondary tab returns to the login tab instead of finishing the screen.
        first.onBackPressed();
        idle();
        assertLoginForm(first);
        assertFalse(first.isFinishing());
        // Until now the server held no account, so the earlier steps made no successful login.
        server.addUser(M, PW, "张三");
        type(first, R.id.edit_password, PW);
        click(first, R.id.btn_login);
        next(first, MainActivity.class);

        FirstActivity again = first();
        // On a fresh login screen, back finishes the screen instead of switching tabs.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    /** The login tab is shown with its form, ready to log in. */
    private static void assertLoginForm(FirstActivity first) {
        assertEquals(LoginFragment.class, tab(first));
        // isShown is true only when the view and all its ancestors are visible, so a hidden form
        // fails here.
        assertTrue("no login form", first.findViewById(R.id.edit_username).isShown() && first.findViewById(R.id.btn_login).isShown());
    }

    @Test
    public void storedAccountEntersAfterTheGreeting() {
        server.addUser(M, PW, "张三");
        login(M, PW);
        FirstActivity first = first();
        String screen = texts(first.getWindow().getDecorView());
        // The greeting uses the account's truename, and the register link is no longer shown.
        assertTrue(screen, screen.contains("欢迎您，张三") && !screen.contains("注册新账号"));
        // The splash animation has already run the 2 s wait forward.
        next(first, MainActivity.class);
    }

    @Test
    public void passwordLoginChecksTheInputAndRetriesAfterANetworkFailure() throws Exception {
        server.addUser(M, PW, "张三");
        FirstActivity first = first();
        // Ten digits: refused on the phone, before any request is sent.
        type(first, R.id.edit_username, "1380000000");
        type(first, R.id.edit_password, PW);
        click(first, R.id.btn_login);
        assertTrue(dialogText(), dialogText().contains("请输入正确的手机号"));
        clickDialogButton("知道了");
        type(first, R.id.edit_username, M);
        // A 5-character and a 21-character password are both refused on the phone.
        for (String password : new String[]{"12345", "123456789012345678901"}) {
            type(first, R.id.edit_password, password);
            click(first, R.id.btn_login);
            assertTrue(dialogText(), dialogText().contains("请输入正确的密码"));
            clickDialogButton("知道了");
        }

        type(first, R.id.edit_password, "secret2");
        click(first, R.id.btn_login);
        // This password passes the local checks, so the refusal comes from the server reply.
        waitFor("the refusal", () -> dialogText().contains("登录失败\n密码错误"));
        clickDialogButton("确定");

        String live = CPApplication.API_BASE_URL;
        // A server started and stopped at once leaves a URL where connections are refused, which
        // is how a dead network looks to the app.
        PilingServer gone = PilingServer.start(0);
        CPApplication.API_BASE_URL = gone.baseUrl();
        gone.stop();
        type(first, R.id.edit_password, PW);
        click(first, R.id.btn_login);
        waitFor("the network error", () -> dialogText().contains("无法连接到网络，请重试或取消"));
        // Restored before 重试, so the retry reaches the live server.
        CPApplication.API_BASE_URL = live;
        clickDialogButton("重试");
        next(first, MainActivity.class);
        assertEquals("欢迎回来，张三", toast());
        // The token saved in the preferences must be the one the server issued for this user.
        assertEquals(server.store.userByMobile(M).token, stored("token"));
        assertEquals("张三", stored("truename"));
    }

    @Test
    public void registrationSendsTheCodeAndCreatesTheAccount() {
        FirstActivity first = first();
        click(first, R.id.btn_regist);
        type(first, R.id.edit_username, M);
        type(first, R.id.edit_password, PW);
        click(first, R.id.btn_getIdentyCode);
        // The send request answers on a worker thread, so only waiting shows its toast.
        waitFor("the code", () -> "验证码已发送，请注意查收".equals(toast()));
        assertEquals(View.GONE, first.findViewById(R.id.btn_getIdentyCode).getVisibility());
        later(1);
        // One second after sending, the countdown that starts at 60 reads 59.
        assertEquals("59'", text(first, R.id.txt_getCodeLastSec));
        // Sixty-one more seconds run the countdown out and swap it for the resend button.
        later(61);
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_repost_identyCode).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.txt_getCodeLastSec).getVisibility());

        // The stub server hands out the code it generated for this mobile.
        type(first, R.id.edit_identyCode, server.smsCode(M));
        click(first, R.id.btn_next);
        waitFor("step 2", () -> tab(first) == RegisterFragment.class);
        // Step 2 prefills the contact phone with the registered mobile.
        assertEquals(M, text(first, R.id.edit_contactPhone));
        type(first, R.id.edit_trueName, "李四");
        type(first, R.id.edit_contactPhone, "13900000002");
        click(first, R.id.btn_next);
        next(first, MainActivity.class);
        assertEquals("注册成功", toast());
        Store.User user = server.store.userByMobile(M);
        // The account holds the name and phone of step 2 and the password of step 1.
        assertEquals("李四 13900000002 " + PW, user.truename + " " + user.call + " " + user.password);
        assertEquals(user.token, stored("token"));
    }

    @Test
    public void registrationRefusesAWrongCodeAndBadDetails() {
        FirstActivity first = first();
        click(first, R.id.btn_regist);
        type(first, R.id.edit_username, M);
        type(first, R.id.edit_password, PW);
        click(first, R.id.btn_getIdentyCode);
        waitFor("the code", () -> "验证码已发送，请注意查收".equals(toast()));
        // Five digits are refused on the phone.
        type(first, R.id.edit_identyCode, "12345");
        click(first, R.id.btn_next);
        assertTrue(dialogText(), dialogText().contains("请输入正确的验证码"));
        clickDialogButton("知道了");
        // Picks a six-digit code that is sure to differ from the real one, so the server rejects
        // it.
        type(first, R.id.edit_identyCode, server.smsCode(M).equals("000000") ? "111111" : "000000");
        click(first, R.id.btn_next);
        waitFor("the refusal", () -> dialogText().contains("验证码错误"));
        clickDialogButton("确定");
        // A refused code keeps the form on step 1.
        assertEquals(RegisterFragment2.class, tab(first));

        type(first, R.id.edit_identyCode, server.smsCode(M));
        click(first, R.id.btn_next);
        waitFor("step 2", () -> tab(first) == RegisterFragment.class);
        // An empty name and a 7-character name are both refused.
        for (String name : new String[]{"", "欧阳李四王五赵"}) {
            type(first, R.id.edit_trueName, name);
            click(first, R.id.btn_next);
            assertTrue(dialogText(), dialogText().contains("请输入正确的姓名"));
            clickDialogButton("知道了");
        }
        type(first, R.id.edit_trueName, "李四");
        // A 10-digit contact phone is refused.
        type(first, R.id.edit_contactPhone, "1390000000");
        click(first, R.id.btn_next);
        assertTrue(dialogText(), dialogText().contains("请输入正确的联系电话"));
        clickDialogButton("知道了");
        // None of the refused attempts created an account on the server.
        assertNull(server.store.userByMobile(M));
        click(first, R.id.btn_back);
        assertLoginForm(first);
    }

    @Test
    public void codeLoginSendsTheCodeOnceTheMobileIsTyped() {
        server.addUser(M, PW, "张三");
        FirstActivity first = first();
        click(first, R.id.btn_loginByIdentifyCode);
        // Typing the mobile alone triggers the send; there is no click on a send button.
        type(first, R.id.edit_username, M);
        waitFor("the code", () -> "验证码已发送，请注意查收".equals(toast()));
        // Straight after sending, before any second has passed, the countdown reads 60.
        assertEquals("60'", text(first, R.id.txt_getCodeLastSec));
        String code = server.smsCode(M);
        type(first, R.id.edit_identyCode, code.equals("000000") ? "111111" : "000000");
        click(first, R.id.btn_login);
        waitFor("the refusal", () -> dialogText().contains("登录失败\n验证码错误"));
        clickDialogButton("确定");
        type(first, R.id.edit_identyCode, code);
        click(first, R.id.btn_login);
        next(first, MainActivity.class);
        assertEquals("欢迎回来，张三", toast());
        assertEquals(server.store.userByMobile(M).token, stored("token"));
    }

    @Test
    public void termsFromRegistration() throws Exception {
        FirstActivity first = first();
        click(first, R.id.btn_regist);
        click(first, R.id.btn_agreement);
        assertTerms(next(first, WebActivity.class));
    }

    @Test
    public void termsFromAbout() throws Exception {
        server.addUser(M, PW, "张三");
        MainActivity main = login(M, PW);
        // Row 5 of the settings list opens About.
        clickSetting(main, 5);
        SettingAboutActivity about = next(main, SettingAboutActivity.class);
        click(about, R.id.btn_license);
        assertTerms(next(about, WebActivity.class));
    }

    /** The terms screen shows its title and loads the page that the server serves. */
    private void assertTerms(WebActivity web) throws Exception {
        assertEquals("服务条款", text(web, R.id.txt_title));
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        // The terms URL is built on the server base that the test set, followed by the terms path.
        assertEquals(server.baseUrl() + "index.php/index/publics/terms.html", url);
        // Fetching the URL shows that the stub server really serves the terms page.
        try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter makes the whole stream one token, so next() returns the full page.
            assertTrue(page.useDelimiter("\\A").next().contains("<h3>服务条款</h3>"));
        }
    }

    @Test
    public void logoutClearsTheAccount() {
        server.addUser(M, PW, "张三");
        MainActivity main = login(M, PW);
        // Row 8 of the settings list asks to log out.
        clickSetting(main, 8);
        assertTrue(dialogText(), dialogText().contains("确定退出当前账号？"));
        // The button: the title carries the same word.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FirstActivity first = next(main, FirstActivity.class);
        assertTrue(main.isFinishing());
        // Both keys must read "", so their concatenation is empty.
        assertEquals("", stored("mobile") + stored("token"));
        assertTrue(texts(first.getWindow().getDecorView()).contains("注册新账号"));
    }

    @Test
    public void loginOnAnotherPhoneEndsThisSession() throws Exception {
        server.addUser(M, PW, "张三");
        MainActivity main = login(M, PW);
        // Signing in again elsewhere gives the user a new token on the server, so the app's stored
        // token no longer matches.
        post("index.php/member/Publics/signin", "mobile", M, "password", PW);
        // The project tab's next request gets the reply that raises the dialog.
        click(main, R.id.radio_main_project);
        waitFor("the dialog", () -> dialogText().contains("该账号已在其他设备登录"));
        clickDialogButton("知道了");
        next(main, FirstActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("", stored("mobile") + stored("token"));
    }

    @Test
    public void companionAppIsRefusedWithoutLoginOrItsKey() {
        // Resolving by action alone shows that other apps can reach the screen, since it is
        // exported.
        ResolveInfo offered = app.getPackageManager().resolveActivity(
                new Intent("com.alrovio.cloudpiling.activity.AuthenticationActivity"), 0);
        assertEquals(AuthenticationActivity.class.getName(), offered.activityInfo.name);
        assertTrue(offered.activityInfo.exported);

        // Without a stored login, even the right caller and package are refused, with the toast.
        assertRefused(COMPANION, COMPANION, "key");
        assertEquals("请先登录！", toast());
        server.addUser(M, PW, "张三");
        login(M, PW);
        // When logged in, these refusals cover a call not made for a result, a foreign caller and
        // a wrong key.
        assertRefused(null, COMPANION, "key");
        assertRefused("com.example.other", COMPANION, "key");
        assertRefused(COMPANION, COMPANION, "not-its-key");
        // Refused by the caller checks: no new "log in first" toast after the login's greeting.
        assertEquals("欢迎回来，张三", toast());
    }

    /** Starts the screen as the calling package would, for a result, and checks that it refuses. */
    private static void assertRefused(String caller, String pkgName, String key) {
        // The key and pkgName extras carry what the calling app claims.
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class,
                new Intent("com.alrovio.cloudpiling.activity.AuthenticationActivity").putExtra("key", key).putExtra("pkgName", pkgName));
        // Set before setup, so the calling package is already visible when the screen is created.
        shadowOf(controller.get()).setCallingPackage(caller);
        AuthenticationActivity auth = controller.setup().get();
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
        Intent result = shadowOf(auth).getResultIntent();
        // Even a refusal returns an intent with this action and data, alongside RESULT_CANCELED.
        assertEquals("com.alrovio.cloudpiling.activity.AuthenticationActivity content://result_uri",
                result.getAction() + " " + result.getDataString());
    }
}
