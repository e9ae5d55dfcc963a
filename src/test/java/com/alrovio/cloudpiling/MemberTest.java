/*
 * Drives the company member and driver screens of a piling project through Robolectric against the
 * stub server, checking both what the screens show and what the server's store holds. project()
 * seeds a project by posting straight to the server API: the creator, an invited visitor and an
 * invited supervisor whose role is then changed. members() opens the creator's company member list
 * from that project. Every member test therefore calls project() before members(), since the list
 * only shows what the server already holds. row() finds a list row by its text and more() drives a
 * row's menu. The driver test builds its own project and uses the driver screen instead.
 */
package com.alrovio.cloudpiling;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.AddUserActivity;
import com.alrovio.cloudpiling.activity.ChangePermissionActivity;
import com.alrovio.cloudpiling.activity.DriverManageActivity;
import com.alrovio.cloudpiling.activity.MemberDetailsActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.pilingmanager.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The members of a company in a project (grouped by role, roles, removal, invitations) and its drivers. */
public class MemberTest extends AppTest {

    /**
     * Phone numbers that are also the accounts' login names on the stub server; every account in
     * this class uses the password "123456".
     */
    static final String CREATOR = "13800000001", VISITOR = "13800000003", SUPERVISOR = "13800000004";

    /**
     * The project id from createProject. It is set by project() or by the driver test and read by
     * later API calls and store lookups.
     */
    int id;
    /**
     * The creator's session token, needed by every direct API post below.
     */
    String token;

    /** The creator's project, with a visitor and a supervisor his other phone invited. */
    void project() throws Exception {
        id = createProject(CREATOR, "张工", "滨江花园一期桩基");
        server.addUser(VISITOR, "123456", "赵访客");
        int supervisor = server.addUser(SUPERVISOR, "123456", "孙监理");
        token = token(CREATOR, "123456");
        // One invite call carries several mobiles in a single field joined by "@", here the
        // visitor and the supervisor together.
        post("index.php/project/Publics/invite_member", "token", token, "projectid", "" + id, "mobiles", VISITOR + "@" + SUPERVISOR);
        // Role 4 is what membersListedByRoleAndCalled later finds under the 监理 heading, so
        // changing this number changes that expected grouping.
        post("index.php/project/index/update_role", "token", token, "projectid", "" + id, "memberid", "" + supervisor, "roleid", "4");
    }

    /** Opens the project as its creator, then the members of his own company. */
    MemberDetailsActivity members() {
        // The indices given to openProject and companyEntry pick entries inside the helpers. Entry
        // (0, 1) leads to MemberDetailsActivity, while the driver test uses (0, 2) for
        // DriverManageActivity.
        ProjectActivity project = openProject(CREATOR, 1);
        CompanyTest.settings(project, "张工");
        MemberDetailsActivity members = CompanyTest.companyEntry(project, 0, 1, MemberDetailsActivity.class);
        // The adapter is only set once the member request has answered, so callers never read an
        // empty list.
        waitFor("the members", () -> ((ListView) members.findViewById(R.id.list_member)).getAdapter() != null);
        return members;
    }

    /** The row of a list that shows this name. */
    static View row(ListView list, String name) {
        // Only children currently laid out are searched, and the first row whose text contains the
        // name wins. A name that is part of another name matches whichever row comes first.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        // Failing with the whole list's text makes a missing or misspelled row easy to spot.
        throw new AssertionError("no row " + name + " in " + texts(list));
    }

    /** Taps a member's "more" button and the menu entry. */
    static void more(MemberDetailsActivity members, String name, int entry) {
        // idle() lets the menu dialog show before the latest alert is taken. The entry index
        // depends on the row: 0 opens the role screen for the visitor but the removal confirmation
        // for the supervisor.
        row(members.findViewById(R.id.list_member), name).findViewById(R.id.btn_more).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        // The second idle lets the chosen entry's action run before callers assert on it, whether
        // it starts an activity or shows a confirmation.
        idle();
    }

    @Test
    public void membersListedByRoleAndCalled() throws Exception {
        project();
        // A member without a contact number: none of the server's calls can clear it, so it is cleared in its store.
        synchronized (server.store) {
            server.store.userByMobile(SUPERVISOR).call = "";
        }
        MemberDetailsActivity members = members();
        ListView list = members.findViewById(R.id.list_member);
        // Role headings and member names alternate one per line: creator first, then supervisor,
        // then visitor, whatever order they were invited in.
        assertEquals("项目创建人（总管理）\n张工\n监理\n孙监理\n访客\n赵访客\n", texts(list));
        // The creator's row hides its more button, so he cannot be changed or removed from this
        // list, while other members can.
        assertEquals(View.GONE, row(list, "张工").findViewById(R.id.btn_more).getVisibility());
        assertEquals(View.VISIBLE, row(list, "赵访客").findViewById(R.id.btn_more).getVisibility());

        row(list, "赵访客").findViewById(R.id.btn_call).performClick();
        // Calling opens the dialer with the member's mobile as a tel: URI (ACTION_DIAL) instead of
        // placing the call.
        Intent dial = shadowOf(members).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + VISITOR, dial.getDataString());
        row(list, "孙监理").findViewById(R.id.btn_call).performClick();
        // With the supervisor's number cleared, calling shows a toast instead.
        assertEquals("没有可以拨打的电话，用户隐藏或未设置", toast());
        // The dial intent was already taken from the queue above, so null here means the
        // supervisor's tap started nothing.
        assertNull(shadowOf(members).getNextStartedActivity());
    }

    @Test
    public void memberRoleChanged() throws Exception {
        project();
        MemberDetailsActivity members = members();
        more(members, "赵访客", 0);
        ChangePermissionActivity change = next(members, ChangePermissionActivity.class);
        ListView roles = change.findViewById(R.id.list_permission);
        // The role list loads from the server, so its adapter appears later.
        waitFor("the roles", () -> roles.getAdapter() != null);
        assertTrue(texts(roles).startsWith("项目负责人\n项目负责人可制定施工计划\n"));
        // getView builds position 4 straight from the adapter, so it does not depend on layout.
        // The visitor's current role, 访客, is the one already ticked.
        View current = roles.getAdapter().getView(4, null, roles);
        assertEquals("访客\n仅查看项目整体进度、计划和日志\n", texts(current));
        assertTrue(((CheckBox) current.findViewById(R.id.ck_select)).isChecked());

        // Finishing without choosing a different role is refused with a dialog, and the role is
        // not changed.
        click(change, R.id.btn_finish);
        assertTrue(dialogText().contains("请选择要修改的权限"));
        clickDialogButton("知道了");
        // Choosing the first role, 项目负责人, is stored as roleId 6 for the visitor, as the last
        // assertion checks.
        roles.performItemClick(row(roles, "项目负责人"), 0, 0);
        click(change, R.id.btn_finish);
        waitFor("the new role", () -> dialogText().contains("修改权限成功"));
        clickDialogButton("确定");
        // Confirming the success dialog closes the role screen.
        assertTrue(change.isFinishing());
        assertEquals(6, server.store.member(id, server.store.userByMobile(VISITOR).uid).roleId);
    }

    @Test
    public void memberRemoved() throws Exception {
        project();
        MemberDetailsActivity members = members();
        more(members, "孙监理", 0);
        // Entry 0 on the supervisor asks for confirmation by name instead of opening a screen.
        assertTrue(dialogText().contains("确定移除孙监理"));
        clickDialogButton("移除");
        waitFor("the removal", () -> dialogText().contains("已成功移除项目成员"));
        // The store drops the member when the server answers; the list reload is checked
        // separately below because it comes after.
        assertNull(server.store.member(id, server.store.userByMobile(SUPERVISOR).uid));
        waitFor("the reload", () -> !texts(members.findViewById(R.id.list_member)).contains("孙监理"));
    }

    @Test
    public void membersInvited() throws Exception {
        project();
        // A registered user not yet in the project: the only number in the steps below that should
        // be accepted.
        server.addUser("13800000005", "123456", "钱新人");
        MemberDetailsActivity members = members();
        click(members, R.id.btn_add);
        AddUserActivity add = next(members, AddUserActivity.class);
        // An empty invitation list is refused before anything is sent.
        click(add, R.id.btn_finish);
        assertTrue(dialogText().contains("请至少添加一个受邀请用户"));
        clickDialogButton("知道了");
        // Each step types a number, taps add and expects that dialog text, where an empty text
        // means the number is accepted silently. The order matters: VISITOR is already a member
        // through project(), and the fifth step repeats the fourth number to reach the duplicate
        // check.
        String[][] steps = {{"1380000", "请输入正确的手机号"}, {"13900000000", "邀请用户未注册"},
                {VISITOR, "邀请用户已在项目中"}, {"13800000005", ""}, {"13800000005", "请勿重复添加"}};
        for (String[] step : steps) {
            type(add, R.id.edit_addUserPhone, step[0]);
            click(add, R.id.btn_add);
            // Numbers that are not 11 digits are refused on the spot, so there is no wait. An
            // 11-digit number goes to the server, and the field empties once the server has
            // answered, whether the number was accepted or refused.
            waitFor(step[0], () -> step[0].length() != 11 || ((TextView) add.findViewById(R.id.edit_addUserPhone)).length() == 0);
            if (step[1].isEmpty()) {
                assertEquals("", dialogText());
            } else {
                assertTrue(dialogText(), dialogText().contains(step[1]));
                clickDialogButton("知道了");
            }
        }
        // Of all the numbers tried, only the accepted user ends up in the list.
        assertEquals("钱新人\n", texts(add.findViewById(R.id.list_addUser)));

        click(add, R.id.btn_finish);
        waitFor("the invitation", () -> dialogText().contains("已完成邀请"));
        clickDialogButton("确定");
        assertTrue(add.isFinishing());
        // An invited member is stored with roleId 7.
        assertEquals(7, server.store.member(id, server.store.userByMobile("13800000005").uid).roleId);
    }

    @Test
    public void driversListedRemovedAndInvited() throws Exception {
        // The project is built without project(), so only the creator is a member when the drivers
        // are added.
        id = createProject(CREATOR, "张工", "滨江花园一期桩基");
        token = token(CREATOR, "123456");
        // There are three drivers. The first is given a reported pole so he counts as working, the
        // second is invited but idle, and the third is never invited so the invite step later can
        // add him.
        int working = server.addDriver("13800000008", "123456", "王机手");
        int idle = server.addDriver("13800000009", "123456", "周机手");
        server.addDriver("13800000010", "123456", "吴机手");
        for (String mobile : new String[]{"13800000008", "13800000009"}) {
            post("index.php/project/Publics/invite_driver", "token", token, "projectid", "" + id, "mobile", mobile);
        }
        // Drawing Z1 is needed before the first equipment's driver can report a pole on it, and
        // that report is what puts 王机手 on the working list.
        CompanyTest.drawing(this, token, id, "Z1");
        server.reportPole(id, "Z1", 5, server.store.equipment.get(0).id, working, "");

        ProjectActivity project = openProject(CREATOR, 1);
        CompanyTest.settings(project, "张工");
        DriverManageActivity drivers = CompanyTest.companyEntry(project, 0, 2, DriverManageActivity.class);
        ListView busy = drivers.findViewById(R.id.list_workingUser), free = drivers.findViewById(R.id.list_freeUser);
        // Both lists fill in from the server, so the test waits until each shows something.
        waitFor("the drivers", () -> !texts(busy).isEmpty() && !texts(free).isEmpty());
        assertEquals("王机手\n", texts(busy));
        // A working driver cannot be removed: his delete icon is hidden.
        assertEquals(View.GONE, row(busy, "王机手").findViewById(R.id.img_delete).getVisibility());
        assertEquals("周机手\n", texts(free));

        row(free, "周机手").findViewById(R.id.img_delete).performClick();
        assertTrue(dialogText().contains("从项目中移除机手周机手，他的施工记录依然保留"));
        clickDialogButton("移除");
        waitFor("the removal", () -> dialogText().contains("已成功移除机手"));
        assertNull(server.store.member(id, idle));
        // Once the only free driver is gone, the reload hides the whole free box.
        waitFor("the reload", () -> drivers.findViewById(R.id.box_freeDevice).getVisibility() == View.GONE);

        click(drivers, R.id.btn_add);
        AddUserActivity add = next(drivers, AddUserActivity.class);
        assertTrue(texts(add.getWindow().getDecorView()).contains("邀请机手\n邀请已注册机手端的用户加入本项目\n"));
        // Ten digits are refused on the spot with the wrong-number dialog.
        type(add, R.id.edit_addUserPhone, "1380000001");
        click(add, R.id.btn_finish);
        assertTrue(dialogText().contains("请输入正确的手机号"));
        clickDialogButton("知道了");
        type(add, R.id.edit_addUserPhone, "13800000010");
        click(add, R.id.btn_finish);
        waitFor("the invitation", () -> dialogText().contains("已完成邀请"));
        clickDialogButton("确定");
        assertTrue(add.isFinishing());
        // A driver invited this way is stored with roleId 8.
        assertEquals(8, server.store.member(id, server.store.userByMobile("13800000010").uid).roleId);
    }
}
