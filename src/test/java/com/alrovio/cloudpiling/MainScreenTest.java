/*
 * Tests the main screen after login: its tabs, double-back exit, the company-name prompt, update
 * dialogs, the overview cards and the underway and archived project pages. someProjects() seeds
 * two users, machines and four projects through the same API calls the app makes; it sets mine and
 * mineArchived, which the opening tests read, so it must run before them. The tests log in, click,
 * answer dialogs and read views back as text. rows() and clickRow() use the list's own adapter
 * without unwrapping, so on a pull-to-refresh list the header is row 0.
 */
package com.alrovio.cloudpiling;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: tabs, exit, company name, update check, the overview and the project pages. */
public class MainScreenTest extends AppTest {

    /**
     * One password serves both users, so every addUser, token and login call here must use
     * PASSWORD.
     */
    static final String ME = "13800000001", OTHER = "13800000002", PASSWORD = "abc123";

    /** Binds a machine to the token's user; returns its id. */
    static String bind(AppTest t, String token, String number) throws Exception {
        // Binds the machine through the API as the token's user.
        t.post("index.php/equipment/Index/bind", "token", token, "equipment_number", number, "equipment_name", "桩机" + number);
        // Takes the newest equipment entry as the one just bound; a String, because create() posts
        // it as a form value.
        return "" + t.server.store.equipment.get(t.server.store.equipment.size() - 1).id;
    }

    /** Creates a project in 广东省广州市天河区 with these machines; returns its id. */
    static String create(AppTest t, String token, String name, String meid) throws Exception {
        // The three codes give the region named above; the new id is read from data.list.projectid
        // in the reply.
        return t.post("index.php/project/Publics/creates", "token", token, "name", name, "province", "440000",
                "city", "440100", "county", "440106", "meid", meid).getJSONObject("data").getJSONObject("list").getString("projectid");
    }

    /**
     * Project ids as strings, set by someProjects() and compared with intent extras.
     */
    String mine, mineArchived;

    /**
     * I (张三) created 天河一号桩基项目 (underway) and 越秀旧城改造项目 (archived); 王五 created
     * 深圳湾桩基工程 (underway) and 南山旧厂房改造 (archived) and invited me to both as a visitor.
     */
    void someProjects() throws Exception {
        server.addUser(ME, PASSWORD, "张三");
        server.addUser(OTHER, PASSWORD, "王五");
        // Both tokens are fetched after both users exist; the order of the calls below fixes
        // equipment and list order.
        String other = token(OTHER, PASSWORD), me = token(ME, PASSWORD);
        // Equipment index 0 (UB001) goes to OTHER's first project, which ME then joins as a
        // visitor.
        String visiting = create(this, other, "深圳湾桩基工程", bind(this, other, "UB001"));
        post("index.php/project/Publics/invite_member", "token", other, "projectid", visiting, "mobiles", ME);
        visiting = create(this, other, "南山旧厂房改造", bind(this, other, "UB002"));
        post("index.php/project/Publics/invite_member", "token", other, "projectid", visiting, "mobiles", ME);
        // Finishing archives the second visiting project, which uses UB002 (index 1).
        post("index.php/project/index/project_finish", "token", other, "projectid", visiting);
        // UA001 becomes equipment index 2; both of ME's projects use it, which
        // overviewShowsMyProjectsWithProgress relies on.
        String meid = bind(this, me, "UA001");
        mineArchived = create(this, me, "越秀旧城改造项目", meid);
        post("index.php/project/index/project_finish", "token", me, "projectid", mineArchived);
        mine = create(this, me, "天河一号桩基项目", meid);
    }

    /** The app started again with the login remembered: the login screen enters by itself. */
    static MainActivity restart() {
        // Builds a fresh first screen, as a new app launch would.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Two seconds of main-looper time let the first screen's timed step run before next()
        // looks for MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return next(first, MainActivity.class);
    }

    /** The list of one page of the projects tab (0 underway, 1 archived). */
    static ListView page(MainActivity main, int page) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Relies on the pager holding each page as a child in page order.
        return ((ViewGroup) pager.getChildAt(page)).findViewById(R.id.list_project);
    }

    /** The texts of every row of a list, as its adapter draws them. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row's texts keep their newlines and end with "|", e.g. "南山旧厂房改造\n|越秀旧城改造项目\n|"
            // for the archived page.
            out.append(texts(adapter.getView(i, null, list))).append("|");
        }
        return out.toString();
    }

    static void clickRow(ListView list, int position) {
        // Clicks with the row's own view, position and id, then idles so the click's work runs
        // before assertions.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    static void refusedAsVisitor(MainActivity main) {
        assertTrue(dialogText().contains("访客身份无法进入项目，请联系创建者为您分配权限"));
        // A refused visitor sees the dialog and no activity is started.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    static String screen(MainActivity main) {
        return texts(main.getWindow().getDecorView());
    }

    /** Types into the company-name prompt and confirms or skips it. */
    static void answerPrompt(String name, int button) {
        // A null name leaves the field as it is; the button id chooses between confirming and
        // skipping.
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
        click(main, R.id.radio_main_setting);
        assertTrue(screen(main).contains("张三"));
        click(main, R.id.radio_main_device);
        assertTrue(screen(main).contains("我的桩机"));
        click(main, R.id.radio_main_overview);
        assertTrue(screen(main).contains("项目总览"));
        // The device page's text is gone, so switching tabs hides the previous page.
        assertFalse(screen(main).contains("我的桩机"));
    }

    @Test
    public void doubleBackExits() {
        server.addUser(ME, PASSWORD, "张三");
        MainActivity main = login(ME, PASSWORD);
        // The first back press only warns; the second within the app's window finishes the screen.
        main.onBackPressed();
        assertEquals("再按一次退出程序", toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void companyNameAskedAtStart() throws Exception {
        server.addUser(ME, PASSWORD, "张三");
        // The user has a bound machine before logging in; in that state the prompt is expected
        // after login.
        bind(this, token(ME, PASSWORD), "UA001");
        MainActivity main = login(ME, PASSWORD);
        waitFor("the prompt", () -> dialogText().contains("设置公司名称"));
        // The skip button is hidden, so the first prompt cannot be dismissed without a name.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_selectNegative).getVisibility());
        answerPrompt("广州桩基工程有限公司", R.id.btn_selectPositive);
        waitFor("the answer", () -> dialogText().contains("已成功设置公司名称"));
        assertEquals("广州桩基工程有限公司", server.store.userByMobile(ME).companyName);
    }

    @Test
    public void companyNameRefusalsPromptAgain() throws Exception {
        server.addUser(ME, PASSWORD, "张三");
        bind(this, token(ME, PASSWORD), "UA001");
        login(ME, PASSWORD);
        waitFor("the prompt", () -> dialogText().contains("设置公司名称"));
        answerPrompt("", R.id.btn_selectPositive);
        assertEquals("公司名称不可以为空", toast());
        assertTrue(dialogText().contains("设置公司名称"));
        // Four characters, under the six-character minimum.
        answerPrompt("广州桩基", R.id.btn_selectPositive);
        assertEquals("公司名称不可以少于6个字，或大于20字", toast());
        assertTrue(dialogText().contains("设置公司名称"));
        // Twenty-one characters, over the twenty-character maximum.
        answerPrompt("广州市天河区桩基础工程建设有限责任公司分部", R.id.btn_selectPositive);
        assertEquals("公司名称不可以少于6个字，或大于20字", toast());
        assertTrue(dialogText().contains("设置公司名称"));
        // Six spaces pass the app's checks; the server trims them away and refuses.
        answerPrompt("      ", R.id.btn_selectPositive);
        waitFor("the refusal", () -> dialogText().contains("公司名称不可以为空"));
        clickDialogButton("确定");
        assertTrue(dialogText().contains("设置公司名称"));
        // Every refusal left the stored name empty.
        assertEquals("", server.store.userByMobile(ME).companyName);
    }

    @Test
    public void companyNameChangedFromSettings() throws Exception {
        server.addUser(ME, PASSWORD, "张三");
        String token = token(ME, PASSWORD);
        bind(this, token, "UA001");
        // The name is preset through the API so the settings prompt shows it.
        post("index.php/member/setting/set_company_name", "token", token, "company_name", "广州桩基工程有限公司");
        MainActivity main = login(ME, PASSWORD);
        click(main, R.id.radio_main_setting);
        ListView settings = main.findViewById(R.id.list_setting);
        // Row 0 of the settings list opens the company-name prompt.
        clickRow(settings, 0);
        assertTrue(dialogText().contains("广州桩基工程有限公司"));
        // Skipping closes the prompt without a change.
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
        // The last argument 0 gives a dialog that can be cancelled; forcedUpdateCannotBeCancelled
        // passes 1.
        server.setAppVersion(4, "3.1.0", "修复了已知问题", "http://127.0.0.1/app.apk", 0);
        MainActivity main = login(ME, PASSWORD);
        waitFor("the update dialog", () -> dialogText().contains("检查到更新（3.1.0）"));
        assertTrue(dialogText().contains("修复了已知问题"));
        assertTrue(dialogText().contains("从商店下载"));
        assertTrue(dialogText().contains("取消"));
        clickDialogButton("直接下载");
        // Direct download starts an activity whose data is the package URL.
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
        // Back does not close a forced update dialog.
        ShadowDialog.getLatestDialog().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void checkForUpdatesSaysNoNewVersion() {
        server.addUser(ME, PASSWORD, "张三");
        MainActivity main = login(ME, PASSWORD);
        click(main, R.id.radio_main_setting);
        // Row 7 is the update check; with no version set on the server, the check says there is
        // none.
        clickRow(main.findViewById(R.id.list_setting), 7);
        assertTrue(dialogText().contains("当前没有新版本。"));
    }

    @Test
    public void overviewShowsMyProjectsWithProgress() throws Exception {
        someProjects();
        int driver = server.addDriver("13900000009", PASSWORD, "李四");
        String me = token(ME, PASSWORD);
        int file = server.addDrawing(server.store.userByMobile(ME).uid, "总图", "P1", "P2", "P3", "P4");
        post("index.php/project/Drawings/import_file", "token", me, "projectid", mine, "fileid", "" + file);
        // Index 2 is UA001, the machine of ME's projects (see someProjects).
        int meid = server.store.equipment.get(2).id;
        // One of four poles finished gives 25% in the card.
        server.reportPole(Integer.parseInt(mine), "P1", 1, meid, driver, "1.2cm");
        MainActivity main = login(ME, PASSWORD);
        PullToRefreshListView list = main.findViewById(R.id.list_allProject);
        waitFor("the cards", () -> rows(list.getRefreshableView()).contains("天河一号桩基项目"));
        String cards = rows(list.getRefreshableView());
        // Card order: name, region, total 4, finished 1, not started 3, in progress 0, then 1/4 =
        // 25%.
        assertTrue(cards, cards.contains("天河一号桩基项目\n广东省广州市天河区\n4\n总桩数\n1\n已完成\n3\n未施工\n0\n施工中\n25%"));
        // Archived projects stay off the overview.
        assertFalse(cards, cards.contains("越秀旧城改造项目"));

        // Started again without a network: the cached reply is shown.
        server.reportPole(Integer.parseInt(mine), "P2", 1, meid, driver, "0.8cm");
        // Points the app at an address that fails, while the server keeps its data.
        CPApplication.API_BASE_URL = NO_NETWORK;
        main = restart();
        PullToRefreshListView cached = main.findViewById(R.id.list_allProject);
        waitFor("the failure", () -> "加载数据异常，请检查网络".equals(toast()));
        // The failure toast appears, yet the cached cards still show 25%.
        assertTrue(rows(cached.getRefreshableView()).contains("25%"));
        // Pulled down still without a network: the pull ends, the cards stay.
        pull(cached, PullToRefreshBase.Mode.PULL_FROM_START);
        assertTrue(rows(cached.getRefreshableView()).contains("25%"));
        // Pulled down with the network back: reloaded.
        CPApplication.API_BASE_URL = server.baseUrl();
        pull(cached, PullToRefreshBase.Mode.PULL_FROM_START);
        waitFor("the reload", () -> rows(cached.getRefreshableView()).contains("50%"));
    }

    @Test
    public void openProjectFromOverview() throws Exception {
        someProjects();
        MainActivity main = login(ME, PASSWORD);
        PullToRefreshListView list = main.findViewById(R.id.list_allProject);
        waitFor("the cards", () -> rows(list.getRefreshableView()).contains("天河一号桩基项目"));
        // Row 0 is the pull-down header.
        clickRow(list.getRefreshableView(), 1);
        refusedAsVisitor(main);
        clickRow(list.getRefreshableView(), 2);
        ProjectActivity project = next(main, ProjectActivity.class);
        assertEquals(mine, project.getIntent().getStringExtra("pojId"));
        assertEquals("天河一号桩基项目", project.getIntent().getStringExtra("pojName"));
        assertEquals("2", project.getIntent().getStringExtra("roleId"));
        assertTrue(project.getIntent().getBooleanExtra("isBuilding", false));
        // Started without a project id, the project screen closes at once.
        assertTrue(Robolectric.buildActivity(ProjectActivity.class).create().get().isFinishing());
    }

    @Test
    public void projectPagesListUnderwayAndArchived() throws Exception {
        someProjects();
        MainActivity main = login(ME, PASSWORD);
        click(main, R.id.radio_main_project);
        waitFor("the pages", () -> rows(page(main, 0)).contains("天河一号桩基项目"));
        // The underway page lists the visited project, with its extra "2" text, before ME's own.
        assertEquals("深圳湾桩基工程\n2\n|天河一号桩基项目\n|", rows(page(main, 0)));
        assertEquals("南山旧厂房改造\n|越秀旧城改造项目\n|", rows(page(main, 1)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_new_message).getVisibility());
    }

    @Test
    public void openUnderwayProject() throws Exception {
        someProjects();
        MainActivity main = login(ME, PASSWORD);
        click(main, R.id.radio_main_project);
        waitFor("the pages", () -> rows(page(main, 0)).contains("天河一号桩基项目"));
        // Row 0 is the visited project and row 1 is ME's own.
        clickRow(page(main, 0), 0);
        refusedAsVisitor(main);
        clickRow(page(main, 0), 1);
        ProjectActivity project = next(main, ProjectActivity.class);
        assertEquals(mine, project.getIntent().getStringExtra("pojId"));
        assertEquals("广东省广州市天河区", project.getIntent().getStringExtra("address"));
        assertTrue(project.getIntent().getBooleanExtra("isBuilding", false));
    }

    @Test
    public void openArchivedProject() throws Exception {
        someProjects();
        MainActivity main = login(ME, PASSWORD);
        click(main, R.id.radio_main_project);
        // Switches the pager to the archived page before reading it.
        click(main, R.id.btn_completed);
        waitFor("the pages", () -> rows(page(main, 1)).contains("越秀旧城改造项目"));
        // Row 0 is OTHER's archived project, where ME is a visitor; row 1 is ME's.
        clickRow(page(main, 1), 0);
        refusedAsVisitor(main);
        clickRow(page(main, 1), 1);
        ProjectActivity project = next(main, ProjectActivity.class);
        assertEquals(mineArchived, project.getIntent().getStringExtra("pojId"));
        // Archived projects open with isBuilding false and read 0.
        assertFalse(project.getIntent().getBooleanExtra("isBuilding", true));
        assertEquals(0, project.getIntent().getIntExtra("read", -1));
    }
}
