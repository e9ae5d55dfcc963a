/*
 * Drives the settings tab end to end against the stub server. Each test adds a fresh user, logs
 * in, switches to the settings tab, taps a row by its visible title, and then checks the screen
 * that opens, the server's store, local preferences and the dialogs shown. The helpers fix the
 * order of steps: register, log in, switch tab, then act. Bad input goes through refused, which
 * expects a refusal dialog and dismisses it, so the next attempt starts with no dialog open.
 */
package com.alrovio.cloudpiling;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.SettingAboutActivity;
import com.alrovio.cloudpiling.activity.SettingChangePasswordActivity;
import com.alrovio.cloudpiling.activity.SettingFeedbackActivity;
import com.alrovio.cloudpiling.activity.SettingHelpActivity;
import com.alrovio.cloudpiling.activity.SettingUserActivity;
import com.alrovio.cloudpiling.fragment.SettingFragment;
import com.alrovio.pilingmanager.R;
import com.kongzue.basicplugin.util.Preferences;

import org.junit.Test;

import java.net.URL;
import java.util.Scanner;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: the settings tab and the screens it opens (J34-J39, J42-J47). */
public class SettingsTest extends AppTest {

    /**
     * Serves as both the login name and the stored contact number. That is why the feedback form
     * shows it prefilled and why entering it again as the new contact number is refused.
     */
    private static final String MOBILE = "13900000001";

    /** Opens a main tab by its radio button and returns the view of the fragment it shows. */
    static View tab(MainActivity main, int radio, Class<? extends Fragment> fragment) {
        // The click comes first because the wanted fragment is only shown once its tab is switched
        // to.
        click(main, radio);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The isVisible test keeps an attached but hidden fragment of the same class from
            // matching.
            if (fragment.isInstance(f) && f.isVisible()) {
                return f.getView();
            }
        }
        // Fails the test, naming the fragment class, when the click showed no fragment of that
        // class.
        throw new AssertionError("no " + fragment.getSimpleName());
    }

    /** Logs in as a new user (call = mobile) and taps the settings row with this title. */
    private MainActivity settings(String row) {
        // The user must exist on the server before login can succeed. Its password "123456" is
        // checked again later, to prove whether a password change reached the server.
        server.addUser(MOBILE, "123456", "张工");
        MainActivity main = login(MOBILE, "123456");
        View page = tab(main, R.id.radio_main_setting, SettingFragment.class);
        // The header shows the display name the user was created with, which proves the logged-in
        // account reached its own settings tab.
        assertEquals("张工", ((TextView) page.findViewById(R.id.txt_title)).getText().toString());
        // Rows are matched by their label text, so renaming a row's label breaks these tests.
        clickRow(page.findViewById(R.id.list_setting), row);
        return main;
    }

    @Test
    public void changeContactPhone() {
        SettingUserActivity user = next(settings("个人设置"), SettingUserActivity.class);
        assertTrue(texts(user.getWindow().getDecorView()).contains("张工"));
        type(user, R.id.edit_contactNumber, "13911112222");
        click(user, R.id.btn_finish);
        waitForDialog("您的联系方式已成功修改");
        // The new number must be in both the server store and the local "user" preferences before
        // the success dialog is dismissed.
        assertEquals("13911112222", server.store.userByMobile(MOBILE).call);
        assertEquals("13911112222", Preferences.getInstance().getString(user, "user", "call"));
        clickDialogButton("确定");
        assertTrue(user.isFinishing());
    }

    @Test
    public void changePassword() throws Exception {
        SettingUserActivity user = next(settings("个人设置"), SettingUserActivity.class);
        click(user, R.id.btn_changePassword);
        SettingChangePasswordActivity change = next(user, SettingChangePasswordActivity.class);
        type(change, R.id.edit_password, "newpass88");
        click(change, R.id.btn_finish);
        waitForDialog("您的密码已成功修改");
        clickDialogButton("确定");
        assertTrue(change.isFinishing());
        // Sign-in is posted straight to the server: status 0 with the new password and a
        // wrong-password message with the old one, so the old password was really replaced.
        assertEquals(0, post("index.php/member/Publics/signin", "mobile", MOBILE, "password", "newpass88").getInt("status"));
        assertEquals("密码错误", post("index.php/member/Publics/signin", "mobile", MOBILE, "password", "123456").getString("msg"));
    }

    @Test
    public void sendFeedback() {
        SettingFeedbackActivity feedback = next(settings("意见反馈"), SettingFeedbackActivity.class);
        // The contact field starts filled with the login mobile.
        assertEquals(MOBILE, text(feedback, R.id.editContent));
        type(feedback, R.id.edit_feedback, "桩位图加载慢");
        click(feedback, R.id.btn_send);
        waitForDialog("您的反馈已收到");
        Store.Opinion opinion = server.store.opinions.get(0);
        assertEquals(MOBILE + "/桩位图加载慢", opinion.relation + "/" + opinion.question);
        // The whole value is the failure message; only its ending is fixed, and it matches the
        // version text the about screen shows.
        assertTrue(opinion.marking, opinion.marking.endsWith(",3.0.0(19071703)"));
        clickDialogButton("确定");
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void readManualAndFaq() throws Exception {
        MainActivity main = settings("使用手册");
        helpPage(next(main, SettingHelpActivity.class), "使用手册", "manual");
        // The second help page is opened from the same settings list on main, after the first help
        // screen was started.
        clickRow(main.findViewById(R.id.list_setting), "常见问题");
        helpPage(next(main, SettingHelpActivity.class), "常见问题", "issue");
    }

    /** The help screen shows the title and loads the server's page of that title. */
    private void helpPage(SettingHelpActivity help, String title, String page) throws Exception {
        assertEquals(title, text(help, R.id.txt_title));
        String url = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
        // Built from the server's base URL, a fixed path and the page name; for example, "manual"
        // ends in "index.php/index/publics/manual".
        assertEquals(server.baseUrl() + "index.php/index/publics/" + page, url);
        // Fetches the page from the stub server. The "\\A" delimiter makes next() return the whole
        // body as one token, and that body's title must equal the screen title.
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            assertTrue(in.useDelimiter("\\A").next().contains("<title>" + title + "</title>"));
        }
    }

    @Test
    public void about() {
        SettingAboutActivity about = next(settings("关于"), SettingAboutActivity.class);
        assertEquals("版本号 v3.0.0(19071703)", text(about, R.id.txt_version));
    }

    @Test
    public void recommendToAFriend() {
        MainActivity main = settings("推荐给朋友");
        // This row starts a share intent rather than an app screen, and it is launched from main
        // itself.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("智慧打桩助手"));
    }

    @Test
    public void settingsRefuseBadInput() {
        MainActivity main = settings("个人设置");
        SettingUserActivity user = next(main, SettingUserActivity.class);
        // Seven digits are too short to be a phone number. The next line then reuses the current
        // number, which counts as no change.
        refused(user, R.id.edit_contactNumber, "1391111", R.id.btn_finish, "请输入正确的手机号");
        refused(user, R.id.edit_contactNumber, MOBILE, R.id.btn_finish, "要修改联系电话，不可与之前的联系电话一致");
        click(user, R.id.btn_changePassword);
        SettingChangePasswordActivity change = next(user, SettingChangePasswordActivity.class);
        // Five and 21 characters lie just outside the 6 to 20 range the message names.
        refused(change, R.id.edit_password, "12345", R.id.btn_finish, "密码长度不能小于6位，不能大于20位");
        refused(change, R.id.edit_password, "123456789012345678901", R.id.btn_finish, "密码长度不能小于6位，不能大于20位");

        clickRow(main.findViewById(R.id.list_setting), "意见反馈");
        SettingFeedbackActivity feedback = next(main, SettingFeedbackActivity.class);
        // The feedback text is filled in first, so the contact number is the check that fails.
        type(feedback, R.id.edit_feedback, "慢");
        refused(feedback, R.id.editContent, "1391111", R.id.btn_send, "请输入正确的手机号");
        type(feedback, R.id.editContent, MOBILE);
        refused(feedback, R.id.edit_feedback, "", R.id.btn_send, "请输入正确的反馈意见，最多255字");
        // 256 NUL characters are each replaced by one character, giving one more than the 255
        // limit.
        refused(feedback, R.id.edit_feedback, new String(new char[256]).replace('\0', '慢'), R.id.btn_send, "请输入正确的反馈意见，最多255字");
        Store.User stored = server.store.userByMobile(MOBILE);
        // After every refusal the contact number and password are unchanged and no opinion is
        // stored, so no refused input reached the server.
        assertEquals(MOBILE + "/123456/0", stored.call + "/" + stored.password + "/" + server.store.opinions.size());
    }

    /** Types the text, taps the button and expects the refusal dialog (no request is sent). */
    private static void refused(Activity screen, int field, String text, int button, String message) {
        type(screen, field, text);
        click(screen, button);
        // Passing the dialog text as the failure message shows what was actually displayed.
        assertTrue(dialogText(), dialogText().contains(message));
        // Dismissing the dialog makes the next call read its own dialog, not this one.
        clickDialogButton("知道了");
    }
}
