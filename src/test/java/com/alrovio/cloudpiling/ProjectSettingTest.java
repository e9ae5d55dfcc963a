/*
 * Tests the project's settings tab and the screens it opens: the summary, the pile map with its
 * drawings, renaming, archiving and the tolerance setting. Shared private helpers do the
 * navigation. menu() reads the item list of whichever AlertDialog class was shown last. Some tests
 * point CPApplication.API_BASE_URL at NO_NETWORK to make requests fail, then point it back at the
 * stub server before pressing retry, which the retry needs in order to succeed. Results are
 * checked in server.store after each action.
 */
package com.alrovio.cloudpiling;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alrovio.cloudpiling.activity.AddWorkActivity;
import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.activity.ProjectSettingActivity;
import com.alrovio.cloudpiling.activity.ProjectSettingRangeManageActivity;
import com.alrovio.cloudpiling.activity.SelectMapActivity;
import com.alrovio.cloudpiling.activity.SelectPolenActivity;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import androidx.test.platform.app.InstrumentationRegistry;

import static com.alrovio.cloudpiling.LogTest.BOSS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project's settings tab: summary, pile map and drawings, renaming, archiving, tolerance. */
public class ProjectSettingTest extends AppTest {

    /** Opens the settings tab of the project and waits for its summary. */
    private static void settingsTab(ProjectActivity project) {
        click(project, R.id.radio_project_setting);
        // The summary box only becomes visible once the settings request has answered.
        waitFor("the summary", () -> project.findViewById(R.id.box_setting).getVisibility() == View.VISIBLE);
    }

    /** Taps the item of the menu shown last. */
    private static void menu(String item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both the support and the framework AlertDialog are handled, because either one may be
        // the latest dialog.
        ListView items = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                // Clicking with the built row view fires the dialog's item listener, and idle()
                // lets its action run before returning.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private static void waitForToast(String text) {
        // Polls until the latest toast has exactly this text.
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    @Test
    public void summaryShowsProgressCountsSubcontractorsAndRetriesAfterFailure() throws Exception {
        // Five poles with reports that leave one in each state. Progress is then 1 finished of 5,
        // which is the 20% asserted below.
        int[] p = LogTest.project(this, 5);
        LogTest.report(this, p, 1, 1, 1);
        LogTest.report(this, p, 3, 2, 2);
        LogTest.report(this, p, 4, 3, 3);
        LogTest.report(this, p, 5, 4, 4);
        ProjectActivity project = openProject(BOSS, 1);

        // A failing request brings up the retry dialog. The address is pointed back at the stub
        // server before 重试, otherwise the retry would fail as well.
        CPApplication.API_BASE_URL = NO_NETWORK;
        click(project, R.id.radio_project_setting);
        waitForDialog("无法连接到网络，请重试或取消");
        CPApplication.API_BASE_URL = server.baseUrl();
        clickDialogButton("重试");
        waitFor("the summary", () -> project.findViewById(R.id.box_setting).getVisibility() == View.VISIBLE);

        assertEquals("天河一号工地", text(project, R.id.txt_pojName));
        // The info line is the stored address, two spaces, a bar, two spaces, then the progress.
        assertEquals(server.store.project(p[0]).address + "  |  进度20%", text(project, R.id.txt_info));
        assertEquals("5 1 1 1 1 1", text(project, R.id.txt_allTask) + " " + text(project, R.id.txt_finishTask) + " "
                + text(project, R.id.txt_noTask) + " " + text(project, R.id.txt_building) + " "
                + text(project, R.id.txt_errorTask) + " " + text(project, R.id.txt_scrapTask));
        ListView subcontractors = project.findViewById(R.id.list_subcontractor_manager);
        assertEquals(1, subcontractors.getAdapter().getCount());
        assertTrue(texts(subcontractors.getAdapter().getView(0, null, subcontractors)).contains("张工"));
        // The creator sees the admin box. A subcontractor does not, as
        // pileMapWithoutDrawingTellsOthersToAskTheCreator shows.
        assertEquals(View.VISIBLE, project.findViewById(R.id.box_setting_more).getVisibility());
    }

    @Test
    public void pileMapWithoutDrawingOffersTheCreatorAnUpload() throws Exception {
        int pid = createProject(BOSS, "张工", "天河一号工地");
        ProjectActivity project = openProject(BOSS, 1);
        settingsTab(project);
        click(project, R.id.btn_view_map);
        SelectPolenActivity map = next(project, SelectPolenActivity.class);
        assertEquals("桩位图", text(map, R.id.txt_title));
        String url = shadowOf((WebView) map.findViewById(R.id.webView)).getLastLoadedUrl();
        // The pile map loads the same map page as the plan picker, keyed by token and project id.
        assertEquals(server.baseUrl() + "index.php/index/login/map?token=" + server.store.userByMobile(BOSS).token
                + "&projectid=" + pid, url);
        String page = page(url);
        assertTrue(page, page.contains("天河一号工地") && page.contains("暂未上传图纸"));
        // With no drawing, the dialog tells the creator to log in from a computer at the server's
        // address.
        assertTrue(dialogText(), dialogText().contains("暂无图纸") && dialogText().contains("使用电脑登录" + server.baseUrl()));
        clickDialogButton("选择图纸");
        menu("导入图纸");
        // Importing opens the file list in "select" mode.
        assertEquals("select", next(map, SelectMapActivity.class).getIntent().getStringExtra("action"));

        // The plan screen's pole picker asks the server whether the project has a drawing.
        click(map, R.id.btn_back);
        click(project, R.id.radio_project_task);
        click(project, R.id.btn_add);
        menu("制定施工计划");
        AddWorkActivity plan = next(project, AddWorkActivity.class);
        click(plan, R.id.btn_addPoint);
        next(plan, SelectPolenActivity.class);
        // The toast only appears once the server has answered that there is no drawing.
        waitForToast("请先在设置中上传图纸");
    }

    @Test
    public void pileMapWithoutDrawingTellsOthersToAskTheCreator() throws Exception {
        int pid = createProject(BOSS, "张工", "天河一号工地");
        server.addUser("13800000002", "123456", "李工");
        String token = token(BOSS, "123456");
        // The second user is made a subcontractor through the API before he opens the project.
        post("index.php/project/publics/add_subcontractor", "token", token, "projectid", "" + pid, "mobile", "13800000002");
        ProjectActivity other = openProject("13800000002", 1);
        settingsTab(other);
        // A subcontractor does not get the admin box, and the map's more button is hidden for him.
        assertEquals(View.GONE, other.findViewById(R.id.box_setting_more).getVisibility());
        click(other, R.id.btn_view_map);
        SelectPolenActivity otherMap = next(other, SelectPolenActivity.class);
        assertEquals("暂未上传图纸，请联系项目创建者", toast());
        assertEquals(View.GONE, otherMap.findViewById(R.id.btn_more).getVisibility());
    }

    /** The page at this address, as the WebView would get it. */
    private static String page(String url) throws Exception {
        // Reads the whole body in 4096-byte chunks until read returns -1, then decodes it as
        // UTF-8.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return body.toString("UTF-8");
    }

    @Test
    public void drawingImportedFromMyFilesAndWithdrawn() throws Exception {
        int pid = createProject(BOSS, "张工", "天河一号工地");
        // A drawing with poles A1 and A2 in the creator's own files, not yet attached to the
        // project.
        server.addDrawing(server.store.userByMobile(BOSS).uid, "一期桩位图", "A1", "A2");
        ProjectActivity project = openProject(BOSS, 1);
        settingsTab(project);
        click(project, R.id.btn_view_map);
        SelectPolenActivity map = next(project, SelectPolenActivity.class);
        WebView web = map.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page-finished callback is invoked by hand on the map's WebViewClient, and the
        // drawing-choice dialog is then answered.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        clickDialogButton("选择图纸");
        menu("导入图纸");

        SelectMapActivity files = next(map, SelectMapActivity.class);
        click(files, R.id.btn_help);
        assertTrue(dialogText(), dialogText().contains("图纸上传方式") && dialogText().contains("使用电脑登录" + server.baseUrl()));
        clickDialogButton("知道了");
        ListView list = files.findViewById(R.id.list_map);
        waitFor("my files", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("一期桩位图"));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Selecting a row changes the finish label to 确认选择.
        assertEquals("确认选择", text(files, R.id.txt_finish));
        click(files, R.id.btn_finish);
        waitForDialog("已成功设置桩位图");
        clickDialogButton("确定");
        assertTrue(files.isFinishing());
        synchronized (server.store) {
            // Importing the drawing creates its poles in the project.
            assertTrue(server.store.pole(pid, "A1") != null && server.store.pole(pid, "A2") != null);
        }

        // Back on the map, it loads again.
        assertEquals(View.GONE, map.findViewById(R.id.progressBar1).getVisibility());
        // Resuming the map shows the progress bar again and reloads the same address, and the page
        // now includes the imported pole A2.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(map);
        assertEquals(View.VISIBLE, map.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(page(url).contains("A2"));

        // Once a drawing is attached, the more button reads 编辑图纸 and its menu offers withdrawal.
        assertEquals("编辑图纸", text(map, R.id.btn_more));
        click(map, R.id.btn_more);
        menu("撤销图纸");
        SelectMapActivity drawings = next(map, SelectMapActivity.class);
        ListView imported = drawings.findViewById(R.id.list_map);
        waitFor("the project's drawings", () -> imported.getAdapter() != null);
        assertTrue(texts(imported.getAdapter().getView(0, null, imported)).contains("一期桩位图"));
        imported.performItemClick(imported.getAdapter().getView(0, null, imported), 0, 0);
        // In withdrawal mode the finish label reads 选择撤销.
        assertEquals("选择撤销", text(drawings, R.id.txt_finish));
        click(drawings, R.id.btn_finish);
        waitForDialog("已撤销桩位图");
        clickDialogButton("确定");
        synchronized (server.store) {
            // Withdrawing deletes the drawing and the poles it had created.
            assertTrue(server.store.drawings.isEmpty());
            assertEquals(null, server.store.pole(pid, "A1"));
        }
    }

    /** Opens the project settings screen from the admin box of the settings tab. */
    private ProjectSettingActivity projectSettings() {
        ProjectActivity project = openProject(BOSS, 1);
        settingsTab(project);
        click(project, R.id.btn_project_setting);
        return next(project, ProjectSettingActivity.class);
    }

    @Test
    public void projectRenamed() throws Exception {
        int pid = createProject(BOSS, "张工", "天河一号工地");
        ProjectSettingActivity settings = projectSettings();
        assertEquals("天河一号工地", text(settings, R.id.edit_project_name));
        type(settings, R.id.edit_project_name, "天河一号工地二期");
        click(settings, R.id.btn_saveProjectName);
        waitForDialog("项目名称修改成功");
        clickDialogButton("确定");
        assertTrue(settings.isFinishing());
        // The new name is saved on the server.
        assertEquals("天河一号工地二期", server.store.project(pid).name);
    }

    @Test
    public void renameRefusesTheSameNameAndAWrongLength() throws Exception {
        int pid = createProject(BOSS, "张工", "天河一号工地");
        ProjectSettingActivity settings = projectSettings();
        // Saving the unchanged name is refused first.
        click(settings, R.id.btn_saveProjectName);
        assertTrue(dialogText(), dialogText().contains("项目名称不能与现有名称相同"));
        clickDialogButton("知道了");
        // A 4-character name and a 31-character name are refused; the allowed length is 5 to 30
        // characters.
        for (String name : new String[]{"天河工地", new String(new char[31]).replace('\0', '桩')}) {
            type(settings, R.id.edit_project_name, name);
            click(settings, R.id.btn_saveProjectName);
            assertTrue(dialogText(), dialogText().contains("项目名称字数不能小于5个字，大于30个字"));
            clickDialogButton("知道了");
        }
        assertEquals("天河一号工地", server.store.project(pid).name);
    }

    @Test
    public void projectArchivedMovesToTheArchivedPage() throws Exception {
        int pid = createProject(BOSS, "张工", "天河一号工地");
        MainActivity main = login(BOSS, "123456");
        ListView overview = ((PullToRefreshListView) main.findViewById(R.id.list_allProject)).getRefreshableView();
        // Waits until there are at least two rows, because row 1 is the one opened next.
        waitFor("the project list", () -> overview.getAdapter() != null && overview.getAdapter().getCount() > 1);
        overview.performItemClick(overview.getAdapter().getView(1, null, overview), 1, 1);
        ProjectActivity project = next(main, ProjectActivity.class);
        settingsTab(project);
        click(project, R.id.btn_project_setting);
        ProjectSettingActivity settings = next(project, ProjectSettingActivity.class);

        click(settings, R.id.btn_finishProject);
        assertTrue(dialogText(), dialogText().contains("确定要归档本项目？此操作不可撤销"));
        clickDialogButton("确定归档");
        waitForDialog("归档项目成功");
        clickDialogButton("确定");
        // Archiving closes both the settings screen and the project screen, and the store records
        // stage 2 for the project.
        assertTrue(settings.isFinishing() && project.isFinishing());
        assertEquals(2, server.store.project(pid).stage);

        click(main, R.id.radio_main_project);
        click(main, R.id.btn_completed);
        ViewPager pages = main.findViewById(R.id.viewpager);
        // The completed button moves the pager to page 1, which lists the archived project, while
        // page 0 is left empty.
        assertEquals(1, pages.getCurrentItem());
        ListView archived = pages.getChildAt(1).findViewById(R.id.list_project);
        waitFor("the archived projects", () -> archived.getAdapter() != null);
        assertEquals(1, archived.getAdapter().getCount());
        assertTrue(texts(archived.getAdapter().getView(0, null, archived)).contains("天河一号工地"));
        assertTrue(texts(pages.getChildAt(0)).contains("暂无项目"));
    }

    /** Opens the tolerance screen from the admin box of the settings tab. */
    private static ProjectSettingRangeManageActivity tolerance(ProjectActivity project) {
        settingsTab(project);
        click(project, R.id.btn_limit_setting);
        return next(project, ProjectSettingRangeManageActivity.class);
    }

    @Test
    public void toleranceShownAndSet() throws Exception {
        int pid = createProject(BOSS, "张工", "天河一号工地");
        ProjectSettingRangeManageActivity range = tolerance(openProject(BOSS, 1));
        // The stored tolerance shows as "5.0", and no dialog is left showing after it loads.
        waitFor("the tolerance", () -> text(range, R.id.edit_range).equals("5.0"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        type(range, R.id.edit_range, "8");
        click(range, R.id.btn_save);
        waitForDialog("限差修改成功，请您联系机手将正在使用的机手端app进行下机后，重新上机，即可生效。");
        clickDialogButton("确定");
        assertTrue(range.isFinishing());
        // A typed 8 is stored as "8.0".
        assertEquals("8.0", server.store.project(pid).precision);
    }

    @Test
    public void toleranceRefusesEmptyNotANumberAndOutside2To10() throws Exception {
        int pid = createProject(BOSS, "张工", "天河一号工地");
        ProjectSettingRangeManageActivity range = tolerance(openProject(BOSS, 1));
        waitFor("the tolerance", () -> text(range, R.id.edit_range).equals("5.0"));
        // Empty text, text that is not a number, and values below 2 or above 10 are each refused
        // with their own toast.
        String[][] cases = {{"", "请输入限差"}, {"2厘米", "请输入正确的限差"}, {"1.9", "限差范围只能在2~10cm内"}, {"10.5", "限差范围只能在2~10cm内"}};
        for (String[] c : cases) {
            // Resetting the toasts makes toast() read only the one from this case.
            ShadowToast.reset();
            type(range, R.id.edit_range, c[0]);
            click(range, R.id.btn_save);
            assertEquals(c[0], c[1], toast());
        }
        // idle() lets any pending request finish before the store is checked for the unchanged
        // value.
        idle();
        assertEquals("5.0", server.store.project(pid).precision);
    }

    @Test
    public void toleranceWaitDialogGoesAfterFailureAndSavingRetries() throws Exception {
        int pid = createProject(BOSS, "张工", "天河一号工地");
        ProjectActivity project = openProject(BOSS, 1);
        settingsTab(project);
        CPApplication.API_BASE_URL = NO_NETWORK;
        click(project, R.id.btn_limit_setting);
        ProjectSettingRangeManageActivity range = next(project, ProjectSettingRangeManageActivity.class);
        // Loading with no network first shows a please-wait dialog, and that dialog must go away
        // once the request fails.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(texts(wait.getWindow().getDecorView()).contains("请稍候..."));
        waitFor("the wait dialog to go", () -> !wait.isShowing());

        type(range, R.id.edit_range, "6");
        click(range, R.id.btn_save);
        // A failed save offers 重新提交. The address is pointed back at the stub server before
        // retrying, and the value is then stored as "6.0".
        waitForDialog("设置失败，是否重新提交？");
        CPApplication.API_BASE_URL = server.baseUrl();
        clickDialogButton("重新提交");
        waitForDialog("限差修改成功");
        assertEquals("6.0", server.store.project(pid).precision);
    }
}
