/*
 * Tests creating a project from the main screen's projects tab. The user needs an idle bound
 * machine, AddProjectActivity lists the idle machines, the address is chosen over three chained
 * SelectAddressActivity levels, and a successful create opens AddUserActivity for invitations.
 * userWithMachines() seeds the server with two machines, one already used by another project, plus
 * a company name. addProject() logs in and opens the add screen, and keeps MainActivity's
 * controller in main so tests can pause and resume it. pickAddress() walks the three levels, then
 * resumes the add screen so it shows the chosen address.
 */
package com.alrovio.cloudpiling;

import android.app.Activity;
import android.widget.RadioButton;

import com.alrovio.cloudpiling.activity.AddDeviceActivity;
import com.alrovio.cloudpiling.activity.AddProjectActivity;
import com.alrovio.cloudpiling.activity.AddUserActivity;
import com.alrovio.cloudpiling.activity.DeviceSettingActivity;
import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.SelectAddressActivity;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.Store;

import static com.alrovio.cloudpiling.MainScreenTest.ME;
import static com.alrovio.cloudpiling.MainScreenTest.PASSWORD;
import static com.alrovio.cloudpiling.MainScreenTest.bind;
import static com.alrovio.cloudpiling.MainScreenTest.create;
import static com.alrovio.cloudpiling.MainScreenTest.rows;
import static com.alrovio.cloudpiling.MainScreenTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a project: from the projects tab through the machines, the address and the invitation. */
public class ProjectCreateTest extends AppTest {

    /**
     * The main screen's controller, kept so a test can pause and resume MainActivity around the
     * create flow.
     */
    ActivityController<MainActivity> main;

    /** Logs in (as AppTest.login) and taps "+" on the projects tab. */
    ActivityController<AddProjectActivity> addProject() {
        // The login is done here by hand so that MainActivity is opened through a controller; the
        // activity alone would not allow pause and resume later.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        type(first, R.id.edit_username, ME);
        type(first, R.id.edit_password, PASSWORD);
        click(first, R.id.btn_login);
        main = open(first, MainActivity.class);
        click(main.get(), R.id.radio_main_project);
        click(main.get(), R.id.btn_add);
        ActivityController<AddProjectActivity> add = open(main.get(), AddProjectActivity.class);
        // The machine checklist loads from the server.
        waitFor("the machines", () -> !rows(add.get().findViewById(R.id.list_selectDevice)).isEmpty());
        return add;
    }

    /** A user with two machines, UA002 already working in another project. */
    void userWithMachines() throws Exception {
        server.addUser(ME, PASSWORD, "张三");
        String token = token(ME, PASSWORD);
        bind(this, token, "UA001");
        // UA002 goes into an earlier project, so it is busy and only UA001 stays idle. That
        // earlier project is also why the new one is projects.get(1).
        create(this, token, "越秀旧城改造项目", bind(this, token, "UA002"));
        post("index.php/member/setting/set_company_name", "token", token, "company_name", "广州桩基工程有限公司");
    }

    /** Taps the address row and picks a province, a city and a district, each on its own level. */
    static void pickAddress(ActivityController<AddProjectActivity> add, String... regions) {
        click(add.get(), R.id.btn_selectAddress);
        Activity from = add.get();
        // Each level is started by the one before it, so from moves forward each time. Character k
        // of 省市区 makes the titles 选择省, 选择市 and 选择区 for k = 0, 1 and 2.
        for (int k = 0; k < regions.length; k++) {
            String region = regions[k];
            SelectAddressActivity level = next(from, SelectAddressActivity.class);
            assertEquals("选择" + "省市区".charAt(k), text(level, R.id.txt_title));
            waitFor(region, () -> rows(level.findViewById(R.id.list_address)).contains(region));
            clickRow(level.findViewById(R.id.list_address), region);
            // Choosing a region closes its level.
            assertTrue(level.isFinishing());
            from = level;
        }
        // Pausing and resuming lets the add screen read the address picked on the chained screens.
        add.pause().resume();
    }

    @Test
    public void bindAMachineFirst() throws Exception {
        server.addUser(ME, PASSWORD, "张三");
        MainActivity main = login(ME, PASSWORD);
        click(main, R.id.radio_main_project);
        click(main, R.id.btn_add);
        // A user without machines is offered binding instead. 开始绑定 goes through device settings
        // and straight on to adding a device.
        assertTrue(dialogText().contains("您需要先绑定桩机才可以创建新项目"));
        clickDialogButton("开始绑定");
        DeviceSettingActivity devices = next(main, DeviceSettingActivity.class);
        next(devices, AddDeviceActivity.class);
    }

    @Test
    public void checklistShowsIdleMachines() throws Exception {
        userWithMachines();
        ActivityController<AddProjectActivity> add = addProject();
        // Only the idle machine UA001 is offered, not UA002.
        assertEquals("桩机UA001\n|", rows(add.get().findViewById(R.id.list_selectDevice)));
    }

    @Test
    public void noIdleMachineSaysSo() throws Exception {
        server.addUser(ME, PASSWORD, "张三");
        String token = token(ME, PASSWORD);
        create(this, token, "越秀旧城改造项目", bind(this, token, "UA002"));
        MainActivity main = login(ME, PASSWORD);
        click(main, R.id.radio_main_project);
        click(main, R.id.btn_add);
        next(main, AddProjectActivity.class);
        // With the only machine busy, the notice appears after the add screen opens.
        waitFor("the notice", () -> dialogText().contains("您当前没有闲置的桩机，无法创建新项目。"));
    }

    @Test
    public void pickProvinceCityDistrict() throws Exception {
        userWithMachines();
        ActivityController<AddProjectActivity> add = addProject();
        pickAddress(add, "广东省", "广州市", "越秀区");
        // The screen joins the three regions with spaces, while the store keeps them run together,
        // as checked in createProjectThenInvite.
        assertEquals("广东省 广州市 越秀区", text(add.get(), R.id.txt_area));
    }

    @Test
    public void createProjectThenInvite() throws Exception {
        userWithMachines();
        ActivityController<AddProjectActivity> add = addProject();
        type(add.get(), R.id.edit_pojName, "天河一号桩基项目");
        pickAddress(add, "广东省", "广州市", "天河区");
        clickRow(add.get().findViewById(R.id.list_selectDevice), "桩机UA001");
        click(add.get(), R.id.btn_finish);
        AddUserActivity invite = next(add.get(), AddUserActivity.class);
        assertEquals("创建项目成功", toast());
        assertTrue(add.get().isFinishing());
        // Index 1, because userWithMachines already created the first project.
        Store.Project project = server.store.projects.get(1);
        assertEquals("天河一号桩基项目", project.name);
        assertEquals("广东省广州市天河区", project.address);
        assertEquals("" + project.id, invite.getIntent().getStringExtra("projectid"));
        assertTrue(invite.getIntent().getBooleanExtra("intentFromAddProject", false));
        Store.Member creator = server.store.member(project.id, server.store.userByMobile(ME).uid);
        // The creator of the new project is stored with roleId 2 and isAdmin 1.
        assertEquals(2, creator.roleId);
        assertEquals(1, creator.isAdmin);
        // The chosen machine, UA001 (the first one bound), now belongs to the new project.
        assertEquals(project.id, server.store.equipment.get(0).projectId);
    }

    @Test
    public void skipInvitingBackToOverview() throws Exception {
        userWithMachines();
        ActivityController<AddProjectActivity> add = addProject();
        type(add.get(), R.id.edit_pojName, "天河一号桩基项目");
        pickAddress(add, "广东省", "广州市", "天河区");
        clickRow(add.get().findViewById(R.id.list_selectDevice), "桩机UA001");
        // The main screen is paused so that resuming it later shows how it reacts to the skipped
        // invitation.
        main.pause();
        click(add.get(), R.id.btn_finish);
        AddUserActivity invite = next(add.get(), AddUserActivity.class);
        click(invite, R.id.btn_pass);
        assertTrue(dialogText().contains("确定先不邀请成员吗？"));
        clickDialogButton("是");
        assertTrue(invite.isFinishing());
        // After skipping, the main screen returns to the overview tab, and the new project shows
        // up there once the list reloads.
        main.resume();
        assertTrue(((RadioButton) main.get().findViewById(R.id.radio_main_overview)).isChecked());
        assertTrue(screen(main.get()).contains("项目总览"));
        PullToRefreshListView overview = main.get().findViewById(R.id.list_allProject);
        waitFor("the new project", () -> rows(overview.getRefreshableView()).contains("天河一号桩基项目"));
    }

    @Test
    public void createRefusals() throws Exception {
        userWithMachines();
        ActivityController<AddProjectActivity> add = addProject();
        click(add.get(), R.id.btn_finish);
        assertTrue(dialogText().contains("请输入正确的项目名称"));
        // A 4-character name and a 31-character name are both refused; the allowed length is 5 to
        // 30 characters.
        for (String name : new String[]{"天河项目", new String(new char[31]).replace('\0', '桩')}) {
            type(add.get(), R.id.edit_pojName, name);
            click(add.get(), R.id.btn_finish);
            assertTrue(dialogText().contains("项目名称字数不能小于5个字，大于30个字"));
        }
        type(add.get(), R.id.edit_pojName, "天河一号桩基项目");
        // A province picked, then Back on the cities: the choice is dropped.
        click(add.get(), R.id.btn_selectAddress);
        SelectAddressActivity provinces = next(add.get(), SelectAddressActivity.class);
        waitFor("the provinces", () -> rows(provinces.findViewById(R.id.list_address)).contains("广东省"));
        clickRow(provinces.findViewById(R.id.list_address), "广东省");
        // Leaving the cities level with Back drops the province as well.
        next(provinces, SelectAddressActivity.class).onBackPressed();
        // Resuming makes the add screen read the address again, which is now empty, so finishing
        // is refused for the address.
        add.pause().resume();
        click(add.get(), R.id.btn_finish);
        assertTrue(dialogText().contains("请选择正确的地址"));
        pickAddress(add, "广东省", "广州市", "天河区");
        click(add.get(), R.id.btn_finish);
        assertTrue(dialogText().contains("请选择要添加到项目中的桩机"));
        // After every refusal there is still only the seeded project, and no screen was started.
        assertEquals(1, server.store.projects.size());
        assertNull(shadowOf(add.get()).getNextStartedActivity());
    }
}
