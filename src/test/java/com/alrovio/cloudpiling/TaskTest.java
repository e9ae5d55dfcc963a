/*
 * Tests a project's task tab and its temporary-point screen against the stub server.
 * PileProjectTest builds the fixture: project() creates a project for BOSS, imports a drawing with
 * the given pole numbers and returns a token for the same account. plan() and the direct posts use
 * that token to change server data before the app opens the project. projectId is set by project()
 * and read by plan() and pole(), so project() must run first. Static helpers find the task tab,
 * its pager pages and their lists, and flatten rows to text, so one string or regex can check a
 * whole card.
 */
package com.alrovio.cloudpiling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.AddPointActivity;
import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.fragment.LogFragment;
import com.alrovio.cloudpiling.fragment.NoticeFragment;
import com.alrovio.cloudpiling.fragment.ProjectSettingFragment;
import com.alrovio.cloudpiling.fragment.TaskFragment;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** What the plan and task tests share: a project whose poles come from an imported drawing. */
abstract class PileProjectTest extends AppTest {

    /**
     * Mobile of the project owner, who creates every project in these tests.
     */
    static final String BOSS = "13800000009";
    /**
     * Stays 0 in tests that call createProject directly; those tests never call plan() or pole().
     */
    int projectId;

    /** BOSS (王工) creates a project and imports a drawing with these poles from his other phone; returns that phone's token. */
    String project(String... poles) throws Exception {
        projectId = createProject(BOSS, "王工", "滨江花园桩基工程");
        int file = server.addDrawing(uid(BOSS), "一期桩位图", poles);
        String token = token(BOSS, "123456");
        // Imports the drawing into the new project so its poles exist before the app opens it; ok
        // fails the test on any nonzero status.
        ok(post("index.php/project/Drawings/import_file", "token", token, "fileid", "" + file, "projectid", "" + projectId));
        return token;
    }

    int uid(String mobile) {
        return server.store.userByMobile(mobile).uid;
    }

    /** BOSS's machine, the one the project was created with. */
    int machine() {
        // Takes the first equipment entry in the store as the owner's machine, and is used both to
        // plan and to report poles.
        return server.store.equipment.get(0).id;
    }

    /** BOSS's other phone plans these poles (joined with "@") for his machine. */
    void plan(String token, String poles, String remark) throws Exception {
        // The planner (scid) is BOSS's uid and the machine (meid) is his machine; pole numbers
        // arrive as one "@"-joined string, such as "A1@A2".
        ok(post("index.php/project/plan/add_plan", "token", token, "projectid", "" + projectId, "scid", "" + uid(BOSS),
                "meid", "" + machine(), "polenumber", poles, "remark", remark));
    }

    static void ok(JSONObject reply) throws Exception {
        // The server's msg becomes the failure message, so a rejected request shows its reason.
        assertEquals(reply.getString("msg"), 0, reply.getInt("status"));
    }

    Store.Pole pole(String number) {
        // The read holds the store's monitor, which orders it with other code that synchronizes on
        // the store.
        synchronized (server.store) {
            return server.store.pole(projectId, number);
        }
    }

    /** Taps "+" on the task tab and the menu item with this text. */
    static void addMenu(ProjectActivity project, String item) {
        View add = taskTab(project).getView().findViewById(R.id.btn_add);
        // The "+" button is hidden for archived projects and for the member role tested below, so
        // the assertion fails early in those cases.
        assertTrue("+ hidden", add.isShown());
        add.performClick();
        // Lets the click's menu dialog appear before the latest dialog is read.
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by the toString of each adapter item.
            if (item.equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        // Fails the test when no item carries that text.
        fail("no menu item " + item);
    }

    static TaskFragment taskTab(ProjectActivity project) {
        // Unlike tab(), returns the first TaskFragment whether it is visible or not.
        for (Fragment f : project.getSupportFragmentManager().getFragments()) {
            if (f instanceof TaskFragment) {
                return (TaskFragment) f;
            }
        }
        throw new AssertionError("no task tab");
    }

    /** The pull-down list of a task tab page: 0 planned poles, 1 poles being piled. */
    static PullToRefreshListView taskPage(ProjectActivity project, int page) {
        ViewPager pager = taskTab(project).getView().findViewById(R.id.viewpager);
        return pager.getChildAt(page).findViewById(R.id.list_task);
    }

    /** The list of a task tab page: 0 planned poles, 1 poles being piled. */
    static ListView taskList(ProjectActivity project, int page) {
        return taskPage(project, page).getRefreshableView();
    }

    /** The texts of a list's rows, and of the lists nested in them (a plan card's poles). */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        // Checking the adapter in the loop condition gives "" for a list without one, which
        // archivedProjectShowsNoPlans relies on. Each row is built with a null convertView, so
        // recycled rows never leak into the text.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append(texts(row));
            // A plan card nests its poles in its own list_task list, so their text follows the
            // card's text, as in "备注：先打北侧\nA1\n删除\nA2\n已完成\n".
            View nested = row.findViewById(R.id.list_task);
            if (nested instanceof ListView) {
                out.append(rows((ListView) nested));
            }
        }
        return out.toString();
    }

}

/** Issue 9: the project's task tab (J67-J70, J72, J73) and temporary points (J80-J82). */
public class TaskTest extends PileProjectTest {

    @Test
    public void switchTabsAndLeave() throws Exception {
        createProject(BOSS, "王工", "滨江花园桩基工程");
        ProjectActivity project = openProject(BOSS, 1);
        int[] radios = {R.id.radio_project_logs, R.id.radio_project_notice, R.id.radio_project_setting, R.id.radio_project_task};
        Class<?>[] tabs = {LogFragment.class, NoticeFragment.class, ProjectSettingFragment.class, TaskFragment.class};
        for (int i = 0; i < radios.length; i++) {
            click(project, radios[i]);
            // The current tab lives in R.id.content, and the comparison uses the exact class.
            Fragment shown = project.getSupportFragmentManager().findFragmentById(R.id.content);
            assertEquals(tabs[i], shown.getClass());
        }
        click(project, R.id.radio_project_setting);
        // The back button of the project-settings tab must finish the whole project screen.
        project.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.btn_back).performClick();
        assertTrue(project.isFinishing());
    }

    @Test
    public void plannedPolesPerPlan() throws Exception {
        String token = project("A1", "A2", "A3");
        plan(token, "A1@A2", "先打北侧");
        // Reports A2 with stage 1, the value markPoleAsBuilt shows is stored for a built pole. Its
        // row then reads "已完成" instead of offering a delete link.
        server.reportPole(projectId, "A2", 1, machine(), server.addDriver("13700000001", "123456", "李师傅"), "1.2cm");
        ProjectActivity project = openProject(BOSS, 1);
        ListView plans = taskList(project, 0);
        waitFor("the plan card", () -> rows(plans).contains("先打北侧"));
        assertTrue(rows(plans), rows(plans).matches("王工\n设备：1号桩机\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n制定人：王工\n"
                + "备注：先打北侧\nA1\n删除\nA2\n已完成\n"));
        // A1's row (with its delete link) reused for the built A2, as a list recycles its rows.
        ListView poles = plans.getAdapter().getView(plans.getHeaderViewsCount(), null, plans).findViewById(R.id.list_task);
        // Passing row 0's view as the convertView for row 1 reuses A1's row, which has a delete
        // link, for the built A2.
        View row = poles.getAdapter().getView(1, poles.getAdapter().getView(0, null, poles), poles);
        row.findViewById(R.id.txt_status).performClick();
        idle();
        assertEquals("已完成", ((TextView) row.findViewById(R.id.txt_status)).getText().toString());
        // No delete confirmation may appear, so the adapter must replace the click behaviour when
        // it rebinds a row.
        assertFalse(dialogText().contains("确定要删除"));
        pullOffline(taskPage(project, 0));
    }

    @Test
    public void archivedProjectShowsNoPlans() throws Exception {
        String token = project("A1");
        plan(token, "A1", "先打北侧");
        // The project is finished through the server first, so it shows in the archived page.
        ok(post("index.php/project/index/project_finish", "token", token, "projectid", "" + projectId));
        MainActivity main = login(BOSS, "123456");
        click(main, R.id.radio_main_project);
        ViewPager pages = main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.viewpager);
        // Pager child 1 holds the archived projects.
        ListView archived = pages.getChildAt(1).findViewById(R.id.list_project);
        waitFor("the archived project", () -> archived.getAdapter() != null && archived.getAdapter().getCount() == 1);
        archived.performItemClick(null, 0, 0);
        ProjectActivity project = next(main, ProjectActivity.class);
        View tab = taskTab(project).getView();
        // Both pages show only the empty text, and the next lines check that the plan list has no
        // rows and "+" is hidden.
        assertEquals("暂无任务\n暂无任务\n", texts(tab.findViewById(R.id.viewpager)));
        assertEquals("", rows(taskList(project, 0)));
        assertFalse(tab.findViewById(R.id.btn_add).isShown());
    }

    @Test
    public void polesBeingPiledNow() throws Exception {
        project("A1", "A2", "A3");
        server.reportPole(projectId, "A3", 5, machine(), server.addDriver("13700000001", "123456", "李师傅"), "");
        ProjectActivity project = openProject(BOSS, 1);
        // This button switches the pager to page 1, where the pole being piled is listed.
        taskTab(project).getView().findViewById(R.id.btn_buildingTask).performClick();
        ListView piling = taskList(project, 1);
        waitFor("the pole being piled", () -> rows(piling).contains("A3"));
        assertTrue(rows(piling), rows(piling).matches("A3\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n设备：1号桩机\n机手：李师傅\n王工\n"));
        pullOffline(taskPage(project, 1));
    }

    @Test
    public void addMenuOnlyForPlanners() throws Exception {
        String token = project("A1");
        server.addUser("13600000002", "123456", "张监理");
        ok(post("index.php/project/Publics/invite_member", "token", token, "projectid", "" + projectId, "mobiles", "13600000002"));
        // Gives the invited member role "4". The app later exposes that role as the string roleId,
        // and the "+" button is hidden for it.
        ok(post("index.php/project/index/update_role", "token", token, "projectid", "" + projectId,
                "memberid", "" + uid("13600000002"), "roleid", "4"));
        ProjectActivity project = openProject(BOSS, 1);
        taskTab(project).getView().findViewById(R.id.btn_add).performClick();
        idle();
        // The owner's menu offers all three actions, in this order.
        assertEquals("制定施工计划\n标记已施工桩位\n添加临时施工点\n", dialogText());
        // Logging out lets the project be opened as the other member.
        logout();
        ProjectActivity supervised = openProject("13600000002", 1);
        assertEquals("4", supervised.roleId);
        assertFalse(taskTab(supervised).getView().findViewById(R.id.btn_add).isShown());
    }

    /** Fills the mark-as-built dialog and confirms it. */
    static void mark(String pole, String remark) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checked before filling, so text left from an earlier attempt fails the test instead of
        // being overwritten.
        assertEquals("", ((EditText) dialog.findViewById(R.id.txt_dialog_tip)).getText().toString());
        ((EditText) dialog.findViewById(R.id.txt_dialog_tip)).setText(pole);
        ((EditText) dialog.findViewById(R.id.txt_dialog_mark)).setText(remark);
        dialog.findViewById(R.id.btn_selectPositive).performClick();
        // Lets the confirm click's validation or request run before callers read the dialog.
        idle();
    }

    @Test
    public void markPoleAsBuilt() throws Exception {
        project("A1", "A2");
        addMenu(openProject(BOSS, 1), "标记已施工桩位");
        mark("A2", "人工补打");
        waitForDialog("标记成功");
        assertEquals(1, pole("A2").stage);
        Store.Log log = server.store.logs.get(0);
        // Marking writes one log entry for the pole, with type 2 and the given remark.
        assertEquals("A2 2 人工补打", log.pole + " " + log.type + " " + log.remark);
    }

    @Test
    public void markPoleNeedsNumberAndRemark() throws Exception {
        project("A1");
        addMenu(openProject(BOSS, 1), "标记已施工桩位");
        // An empty number and then an empty remark are refused before any request. The unknown A9
        // gets a reply from the server, and only a valid pole succeeds.
        mark("", "人工补打");
        assertTrue(dialogText().contains("请输入正确的桩号"));
        clickDialogButton("知道了");
        mark("A1", "");
        assertTrue(dialogText().contains("请输入备注"));
        clickDialogButton("知道了");
        mark("A9", "人工补打");
        waitForDialog("桩位不存在");
        clickDialogButton("确定");
        mark("A1", "人工补打");
        waitForDialog("标记成功");
    }

    @Test
    public void removePoleFromPlan() throws Exception {
        String token = project("A1", "A2");
        plan(token, "A1@A2", "先打北侧");
        ProjectActivity project = openProject(BOSS, 1);
        ListView plans = taskList(project, 0);
        // Both planned poles start with delete links, because none of them is built.
        waitFor("the plan card", () -> rows(plans).contains("A1\n删除\nA2\n删除\n"));
        ListView poles = plans.getAdapter().getView(plans.getHeaderViewsCount(), null, plans).findViewById(R.id.list_task);
        poles.getAdapter().getView(0, null, poles).findViewById(R.id.txt_status).performClick();
        idle();
        assertTrue(dialogText().contains("确定要删除计划中的A1桩位？"));
        clickDialogButton("确定");
        waitForDialog("已删除计划任务");
        // After removal the pole has planId 0, so it belongs to no plan.
        assertEquals(0, pole("A1").planId);
        waitFor("the reloaded plan", () -> rows(plans).endsWith("备注：先打北侧\nA2\n删除\n"));
    }

    /** Fills the temporary point form (X, Y, Z, number) and saves it. */
    static void point(AddPointActivity screen, String x, String y, String z, String number) {
        type(screen, R.id.edit_x, x);
        type(screen, R.id.edit_y, y);
        type(screen, R.id.edit_z, z);
        // The number field takes only the digits; the saved point gets an "LS" prefix, so "1"
        // becomes "LS1".
        type(screen, R.id.edit_name, number);
        click(screen, R.id.btn_save);
    }

    @Test
    public void addTemporaryPoints() throws Exception {
        project("A1");
        ProjectActivity project = openProject(BOSS, 1);
        addMenu(project, "添加临时施工点");
        AddPointActivity screen = next(project, AddPointActivity.class);
        ListView saved = screen.findViewById(R.id.list_added);
        point(screen, "100", "200", "", "1");
        // An empty Z is shown as 0, and L and R default to 0.
        waitFor("point LS1", () -> rows(saved).equals("LS1\nX:100\nY:200\nZ:0\nL:0  R:0\n"));
        point(screen, "105", "200", "1.5", "2");
        waitFor("point LS2", () -> rows(saved).contains("LS2\nX:105\nY:200\nZ:1.5"));
        saved.getAdapter().getView(1, null, saved).findViewById(R.id.img_delete).performClick();
        // The deletion is checked without waiting, so it happens in the local list only.
        assertEquals("LS1\nX:100\nY:200\nZ:0\nL:0  R:0\n", rows(saved));
        click(screen, R.id.btn_next);
        assertTrue(dialogText().contains("确认添加临时施工点？此操作不可撤销"));
        clickDialogButton("确认");
        waitForDialog("已完成添加临时施工点");
        assertTrue(pole("LS1").temporary);
        assertEquals("100 200", pole("LS1").x + " " + pole("LS1").y);
        // LS2 was deleted before confirming, so the server never stored it.
        assertEquals(null, pole("LS2"));
    }

    @Test
    public void temporaryPointChecks() throws Exception {
        // The drawing already holds LS5, so number 5 collides on the server.
        project("A1", "LS5");
        ProjectActivity project = openProject(BOSS, 1);
        addMenu(project, "添加临时施工点");
        AddPointActivity screen = next(project, AddPointActivity.class);
        // Confirming with no points is refused.
        click(screen, R.id.btn_next);
        clickDialogButton("确认");
        assertTrue(dialogText().contains("没有可添加的施工点"));
        point(screen, "", "200", "", "6");
        assertTrue(dialogText().contains("X坐标不能为空"));
        point(screen, "100", "", "", "6");
        assertTrue(dialogText().contains("Y坐标不能为空"));
        point(screen, "100", "200", "", "");
        assertTrue(dialogText().contains("设备编号不能为空"));
        point(screen, "100", "200", "", "5");
        // This conflict comes back from the server, so the test waits for it.
        waitForDialog("编号已存在");
        point(screen, "100", "200", "", "6");
        waitFor("point LS6", () -> rows(screen.findViewById(R.id.list_added)).startsWith("LS6"));
        point(screen, "110", "200", "", "6");
        // A second "6" clashes with the local LS6 even with other coordinates, and the refusal
        // appears without waiting.
        assertTrue(dialogText().contains("编号有重复，请重新设置"));
    }
}
