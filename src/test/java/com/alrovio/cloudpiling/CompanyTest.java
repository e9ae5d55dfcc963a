/*
 * Robolectric tests of the project settings tab, run against a stub server. Each test seeds users,
 * projects, drawings and pole reports through the server's store and HTTP posts. It then opens the
 * project as one phone number and walks through the subcontractor list, a company's menu, its work
 * statistics and its project machine screens. The static helpers are meant to be chained: settings
 * waits for the subcontractor list to load, tapCompany clicks one of its rows, and companyEntry
 * opens the tapped company and picks a menu entry by position.
 */
package com.alrovio.cloudpiling;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.alrovio.cloudpiling.activity.AddCompanyActivity;
import com.alrovio.cloudpiling.activity.CompanyDetailsActivity;
import com.alrovio.cloudpiling.activity.DeviceManageActivity;
import com.alrovio.cloudpiling.activity.InviteDeviceActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.activity.SubcontractorManageActivity;
import com.alrovio.cloudpiling.activity.WorkDetailsActivity;
import com.alrovio.pilingmanager.R;

import org.junit.Test;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Subcontractors of a project, a company's menu, its work statistics and its project machines. */
public class CompanyTest extends AppTest {

    /** Opens the settings tab and waits for the project summary to list this subcontractor. */
    static void settings(ProjectActivity project, String row) {
        // The tab loads its summary asynchronously, so the list or its adapter may still be
        // missing; the poll keeps retrying until the expected name appears anywhere in the list's
        // text.
        click(project, R.id.radio_project_setting);
        waitFor("the project summary", () -> {
            ListView list = project.findViewById(R.id.list_subcontractor_manager);
            return list != null && list.getAdapter() != null && texts(list).contains(row);
        });
    }

    /** Taps a row of the settings tab's subcontractor list. */
    static void tapCompany(ProjectActivity project, int row) {
        ListView list = project.findViewById(R.id.list_subcontractor_manager);
        // The row view comes from the adapter with no convert view, so the click works even if the
        // ListView has not laid that row out yet; position and id are both the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Lets the click's handlers run and any started activity settle before the caller asserts
        // on it.
        idle();
    }

    /** Opens a subcontractor from the settings tab, then the entry of its menu. */
    static <T extends Activity> T companyEntry(ProjectActivity project, int row, int entry, Class<T> screen) {
        tapCompany(project, row);
        CompanyDetailsActivity company = next(project, CompanyDetailsActivity.class);
        ListView menu = company.findViewById(R.id.list_setting);
        // Entries count from the top of the company menu, which the tests show as 工作统计, 项目成员,
        // 机手管理, 项目桩机管理. So entry 0 opens WorkDetailsActivity and entry 3 opens
        // DeviceManageActivity.
        menu.performItemClick(menu.getAdapter().getView(entry, null, menu), entry, entry);
        return next(company, screen);
    }

    /** The creator uploads a drawing with these poles from the web console and imports it from his other phone. */
    static void drawing(AppTest test, String token, int projectId, String... poles) throws Exception {
        // The drawing is stored under the project's creator, looked up from the store, so the
        // creator's token can import it.
        int owner = test.server.store.project(projectId).creator;
        int file = test.server.addDrawing(owner, "1号楼桩位图", poles);
        // Numeric ids are sent as form strings through "" + id.
        test.post("index.php/project/Drawings/import_file", "token", token, "projectid", "" + projectId, "fileid", "" + file);
    }

    @Test
    public void subcontractorInvitedFromTheManageScreen() throws Exception {
        int id = createProject("13800000001", "张工", "滨江花园一期桩基");
        int sub = server.addUser("13800000002", "123456", "李分包");
        ProjectActivity project = openProject("13800000001", 1);
        settings(project, "张工");
        click(project, R.id.btn_subcontractor_setting);
        SubcontractorManageActivity manage = next(project, SubcontractorManageActivity.class);
        // Before the invitation, the manage screen lists only the creator's own company.
        assertEquals("分包商管理\n张工\n添加分包商\n", texts(manage.getWindow().getDecorView()));

        click(manage, R.id.btn_add);
        AddCompanyActivity add = next(manage, AddCompanyActivity.class);
        // A ten-digit number is rejected with a dialog before any request; the eleven-digit one
        // that follows is accepted.
        type(add, R.id.edit_company_name, "1380000000");
        click(add, R.id.btn_add);
        assertTrue(dialogText().contains("请输入正确的手机号"));
        clickDialogButton("知道了");
        type(add, R.id.edit_company_name, "13800000002");
        click(add, R.id.btn_add);
        waitFor("the invitation", () -> dialogText().contains("邀请分包商成功"));
        clickDialogButton("确定");
        // Confirming the success dialog closes both the add and the manage screens, leaving the
        // project screen open.
        assertTrue(add.isFinishing());
        assertTrue(manage.isFinishing());
        // The server records the subcontractor as a project member whose scid is that user's own
        // id.
        assertEquals(sub, server.store.member(id, sub).scid);

        // Leaving the settings tab and opening it again makes it reload, so the new subcontractor
        // shows up.
        click(project, R.id.radio_project_task);
        settings(project, "李分包");
        click(project, R.id.btn_subcontractor_setting);
        manage = next(project, SubcontractorManageActivity.class);
        assertTrue(texts(manage.getWindow().getDecorView()).contains("张工\n李分包\n"));
    }

    @Test
    public void onlyTheOwnCompanyOpensForRoles2And6() throws Exception {
        int id = createProject("13800000001", "张工", "滨江花园一期桩基");
        server.addUser("13800000002", "123456", "李分包");
        int supervisor = server.addUser("13800000003", "123456", "赵监理");
        String creator = token("13800000001", "123456");
        // The creator adds one subcontractor and invites one more member, whom update_role then
        // moves to role 4.
        post("index.php/project/publics/add_subcontractor", "token", creator, "projectid", "" + id, "mobile", "13800000002");
        post("index.php/project/Publics/invite_member", "token", creator, "projectid", "" + id, "mobiles", "13800000003");
        post("index.php/project/index/update_role", "token", creator, "projectid", "" + id, "memberid", "" + supervisor, "roleid", "4");

        ProjectActivity project = openProject("13800000002", 1);
        settings(project, "李分包");
        // Row 0 is the creator's company and row 1 the subcontractor's. The subcontractor is
        // refused its row 0 with a toast and no started screen.
        tapCompany(project, 0);
        assertEquals("无权访问", toast());
        assertNull(shadowOf(project).peekNextStartedActivity());
        tapCompany(project, 1);
        CompanyDetailsActivity company = next(project, CompanyDetailsActivity.class);
        assertEquals("李分包\n工作统计\n项目成员\n机手管理\n项目桩机管理\n", texts(company.getWindow().getDecorView()));

        logout();
        project = openProject("13800000003", 1);
        settings(project, "李分包");
        tapCompany(project, 0);
        company = next(project, CompanyDetailsActivity.class);
        // The member with role 4 may open the creator's company but sees only its first two menu
        // entries.
        assertEquals("张工\n工作统计\n项目成员\n", texts(company.getWindow().getDecorView()));
    }

    @Test
    public void projectMachinesShowTheServersRefusal() throws Exception {
        int id = createProject("13800000001", "张工", "滨江花园一期桩基");
        int sub = server.addUser("13800000002", "123456", "李分包");
        String creator = token("13800000001", "123456");
        post("index.php/project/publics/add_subcontractor", "token", creator, "projectid", "" + id, "mobile", "13800000002");
        ProjectActivity project = openProject("13800000002", 1);
        settings(project, "李分包");
        // Removed from the project by its creator while its settings are open.
        post("index.php/project/index/delete_project_member", "token", creator, "projectid", "" + id, "memberid", "" + sub);
        // Row 1 is the removed subcontractor and entry 3 its machine screen. The server now
        // refuses that screen's request, and the refusal is shown in a dialog and in the status
        // box.
        DeviceManageActivity manage = companyEntry(project, 1, 3, DeviceManageActivity.class);
        waitForDialog("您不是该项目的成员");
        assertEquals(View.VISIBLE, manage.findViewById(R.id.box_status).getVisibility());
    }

    @Test
    public void workStatisticsOfACompany() throws Exception {
        int id = createProject("13800000001", "张工", "滨江花园一期桩基");
        int driver = server.addDriver("13800000009", "123456", "王机手");
        // The first stored machine is the one the machine list later shows as 1号桩机; all three
        // reports use it and the one driver.
        int meid = server.store.equipment.get(0).id;
        String creator = token("13800000001", "123456");
        drawing(this, creator, id, "Z1", "Z2", "Z3", "Z4");
        post("index.php/project/Publics/invite_driver", "token", creator, "projectid", "" + id, "mobile", "13800000009");
        // Z4 gets no report. With three reports under three different status codes, the screen is
        // expected to show 1 in each of its three counters and a total of 3 on both the machine
        // row and the driver row.
        server.reportPole(id, "Z1", 1, meid, driver, "1.2cm");
        server.reportPole(id, "Z2", 3, meid, driver, "9.5cm");
        server.reportPole(id, "Z3", 4, meid, driver, "0.8cm");

        ProjectActivity project = openProject("13800000001", 1);
        settings(project, "张工");
        WorkDetailsActivity work = companyEntry(project, 0, 0, WorkDetailsActivity.class);
        // Waits on the operator list because all fields fill from the same reply, and this list is
        // the last one asserted.
        waitFor("the statistics", () -> !texts(work.findViewById(R.id.list_operator)).isEmpty());
        assertEquals("1", text(work, R.id.txt_finishTask));
        assertEquals("1", text(work, R.id.txt_errorTask));
        assertEquals("1", text(work, R.id.txt_scrapTask));
        assertEquals("1号桩机\n3\n", texts(work.findViewById(R.id.list_device)));
        assertEquals("王机手\n3\n", texts(work.findViewById(R.id.list_operator)));
    }

    @Test
    public void projectMachinesListedAddedAndRemoved() throws Exception {
        int id = createProject("13800000001", "张工", "滨江花园一期桩基");
        int driver = server.addDriver("13800000009", "123456", "王机手");
        String creator = token("13800000001", "123456");
        // A second machine bound by the creator becomes store.equipment index 1 and is not yet
        // part of the project.
        post("index.php/equipment/Index/bind", "token", creator, "equipment_number", "ZJ0002", "equipment_name", "2号桩机");
        drawing(this, creator, id, "Z1");
        server.reportPole(id, "Z1", 5, server.store.equipment.get(0).id, driver, "");
        // The test reads projectId from this same object after the app's requests, so it relies on
        // the store updating it in place.
        Store.Equipment second = server.store.equipment.get(1);

        ProjectActivity project = openProject("13800000001", 1);
        settings(project, "张工");
        DeviceManageActivity manage = companyEntry(project, 0, 3, DeviceManageActivity.class);
        waitFor("the machines", () -> !texts(manage.findViewById(R.id.list_workingDevice)).isEmpty());
        assertEquals("1号桩机\n设备编号：ZJ13800000001\n", texts(manage.findViewById(R.id.list_workingDevice)));
        // At first only the machine with a report is listed, and the free box stays hidden.
        assertEquals(View.GONE, manage.findViewById(R.id.box_freeDevice).getVisibility());

        click(manage, R.id.btn_add);
        InviteDeviceActivity invite = next(manage, InviteDeviceActivity.class);
        ListView idle = invite.findViewById(R.id.list_addDevice);
        waitFor("the idle machines", () -> idle.getAdapter() != null);
        assertEquals("2号桩机\n", texts(idle));
        // getChildAt needs the row already laid out. The click only selects the machine;
        // btn_finish sends the request.
        idle.performItemClick(idle.getChildAt(0), 0, 0);
        click(invite, R.id.btn_finish);
        waitFor("the machine added", () -> dialogText().contains("已成功添加桩机"));
        clickDialogButton("确定");
        assertTrue(invite.isFinishing());
        // Adding ties the second machine to this project.
        assertEquals(id, second.projectId);

        returnTo(manage);
        // The manage screen reloads on return, and the added machine appears in the free list.
        waitFor("the idle machine", () -> manage.findViewById(R.id.box_freeDevice).getVisibility() == View.VISIBLE);
        assertEquals("2号桩机\n设备编号：ZJ0002\n", texts(manage.findViewById(R.id.list_freeDevice)));
        click(manage, R.id.btn_add);
        InviteDeviceActivity none = next(manage, InviteDeviceActivity.class);
        // With no idle machine left, the invite screen shows a dialog and closes once it is
        // confirmed.
        waitFor("no idle machine", () -> dialogText().contains("您目前没有闲置桩机可供使用"));
        clickDialogButton("确定");
        assertTrue(none.isFinishing());

        ListView free = manage.findViewById(R.id.list_freeDevice);
        // Each free row carries its own delete icon, which asks for confirmation before any
        // request.
        free.getChildAt(0).findViewById(R.id.img_delete).performClick();
        assertTrue(dialogText().contains("从项目中移除桩机2号桩机，不影响已施工记录"));
        clickDialogButton("移除");
        waitFor("the machine removed", () -> dialogText().contains("已成功删除桩机"));
        // Removing the machine resets its projectId to 0, and the reload hides the free box again.
        assertEquals(0, second.projectId);
        waitFor("the reload", () -> manage.findViewById(R.id.box_freeDevice).getVisibility() == View.GONE);
    }
}
