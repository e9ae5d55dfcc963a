package com.alrovio.cloudpiling;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: tabs, exit, company name, update check, the overview and the project pages. */
public class MainScreenTest extends AppTest {

    static final String ME = "13800000001", OTHER = "13800000002", PASSWORD = "abc123";

    // ---- what other clients of the server do before the app logs in ----

    /** Signs in from another phone of this user and returns that session's token. */
    static String token(AppTest t, String mobile) throws Exception {
        return t.post("index.php/member/Publics/signin", "mobile", mobile, "password", PASSWORD)
                .getJSONObject("data").getJSONObject("list").getString("token");
    }

    /** Binds a machine to the token's user; returns its id. */
    static String bind(AppTest t, String token, String number) throws Exception {
        t.post("index.php/equipment/Index/bind", "token", token, "equipment_number", number, "equipment_name", "桩机" + number);
        return "" + t.server.store.equipment.get(t.server.store.equipment.size() - 1).id;
    }

    /** Creates a project in 广东省广州市天河区 with these machines; returns its id. */
    static String create(AppTest t, String token, String name, String meid) throws Exception {
        return t.post("index.php/project/Publics/creates", "token", token, "name", name, "province", "440000",
                "city", "440100", "county", "440106", "meid", meid).getJSONObject("data").getJSONObject("list").getString("projectid");
    }

    /** The texts of every row of a list, as its adapter draws them. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.append(texts(adapter.getView(i, null, list))).append("|");
        }
        return out.toString();
    }

    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    static String screen(MainActivity main) {
        return texts(main.getWindow().getDecorView());
    }

    /** Types into the company-name prompt and confirms or skips it. */
    static void answerPrompt(String name, int button) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        if (name != null) {
            ((EditText) prompt.findViewById(R.id.txt_dialog_tip)).setText(name);
        }
        prompt.findViewById(button).performClick();
        idle();
    }

    @Test
    public void tabsSwitchTheMainPages() {
        server.addUser(ME, PASSWORD, "张三");
        MainActivity main = login(ME, PASSWORD);
        assertTrue(screen(main).contains("项目总览"));
        click(main, R.id.radio_main_project);
        assertTrue(screen(main).contains("已归档"));
        assertFalse(screen(main).contains("项目总览"));
        click(main, R.id.radio_main_setting);
        assertTrue(screen(main).contains("张三"));
        click(main, R.id.radio_main_device);
        assertTrue(screen(main).contains("我的桩机"));
        assertFalse(screen(main).contains("张三"));
        click(main, R.id.radio_main_overview);
        assertTrue(screen(main).contains("项目总览"));
        assertFalse(screen(main).contains("我的桩机"));
    }

    @Test
    public void doubleBackExits() {
        server.addUser(ME, PASSWORD, "张三");
        MainActivity main = login(ME, PASSWORD);
        main.onBackPressed();
        assertEquals("再按一次退出程序", toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void companyNameAskedAtStart() throws Exception {
        server.addUser(ME, PASSWORD, "张三");
        bind(this, token(this, ME), "UA001");
        MainActivity main = login(ME, PASSWORD);
        waitFor("the prompt", () -> dialogText().contains("设置公司名称"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_selectNegative).getVisibility());
        answerPrompt("广州桩基工程有限公司", R.id.btn_selectPositive);
        waitFor("the answer", () -> dialogText().contains("已成功设置公司名称"));
        assertEquals("广州桩基工程有限公司", server.store.userByMobile(ME).companyName);
    }

    @Test
    public void companyNameRefusalsPromptAgain() throws Exception {
        server.addUser(ME, PASSWORD, "张三");
        bind(this, token(this, ME), "UA001");
        login(ME, PASSWORD);
        waitFor("the prompt", () -> dialogText().contains("设置公司名称"));
        answerPrompt("", R.id.btn_selectPositive);
        assertEquals("公司名称不可以为空", toast());
        assertTrue(dialogText().contains("设置公司名称"));
        answerPrompt("广州桩基", R.id.btn_selectPositive);
        assertEquals("公司名称不可以少于6个字，或大于20字", toast());
        assertTrue(dialogText().contains("设置公司名称"));
        // Six spaces pass the app's checks; the server trims them away and refuses.
        answerPrompt("      ", R.id.btn_selectPositive);
        waitFor("the refusal", () -> dialogText().contains("公司名称不可以为空"));
        clickDialogButton("确定");
        assertTrue(dialogText().contains("设置公司名称"));
        assertEquals("", server.store.userByMobile(ME).companyName);
    }

    @Test
    public void companyNameChangedFromSettings() throws Exception {
        server.addUser(ME, PASSWORD, "张三");
        String token = token(this, ME);
        bind(this, token, "UA001");
        post("index.php/member/setting/set_company_name", "token", token, "company_name", "广州桩基工程有限公司");
        MainActivity main = login(ME, PASSWORD);
        click(main, R.id.radio_main_setting);
        ListView settings = main.findViewById(R.id.list_setting);
        clickRow(settings, 0);
        assertTrue(dialogText().contains("广州桩基工程有限公司"));
        answerPrompt(null, R.id.btn_selectNegative);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        clickRow(settings, 0);
        answerPrompt("深圳基础工程有限公司", R.id.btn_selectPositive);
        waitFor("the answer", () -> dialogText().contains("已成功设置公司名称"));
        assertEquals("深圳基础工程有限公司", server.store.userByMobile(ME).companyName);
    }

    @Test
    public void updateOfferedAtStart() {
        server.addUser(ME, PASSWORD, "张三");
        server.setAppVersion(4, "3.1.0", "修复了已知问题", "http://127.0.0.1/app.apk", 0);
        MainActivity main = login(ME, PASSWORD);
        waitFor("the update dialog", () -> dialogText().contains("检查到更新（3.1.0）"));
        assertTrue(dialogText().contains("修复了已知问题"));
        assertTrue(dialogText().contains("从商店下载"));
        assertTrue(dialogText().contains("取消"));
        clickDialogButton("直接下载");
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals("http://127.0.0.1/app.apk", download.getDataString());
    }

    @Test
    public void forcedUpdateCannotBeCancelled() {
        server.addUser(ME, PASSWORD, "张三");
        server.setAppVersion(5, "3.2.0", "重要更新", "http://127.0.0.1/app.apk", 1);
        login(ME, PASSWORD);
        waitFor("the update dialog", () -> dialogText().contains("检查到更新（3.2.0）"));
        assertFalse(dialogText().contains("取消"));
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checkForUpdatesSaysNoNewVersion() {
        server.addUser(ME, PASSWORD, "张三");
        MainActivity main = login(ME, PASSWORD);
        click(main, R.id.radio_main_setting);
        clickRow(main.findViewById(R.id.list_setting), 7);
        assertTrue(dialogText().contains("当前没有新版本。"));
    }
}
