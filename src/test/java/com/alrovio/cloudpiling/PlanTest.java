/*
 * Tests making a construction plan. The task tab's add menu opens AddWorkActivity with the
 * project's machines, SelectPolenActivity picks poles through its WebView's get_data(), and
 * AddWorkBActivity takes the remark and saves. Results are checked in the stub server's plans and
 * poles. planScreen() and pick() are shared steps, and pick() answers the JavaScript callback by
 * hand because no page script runs. location() returns the shadow LocationManager, whose providers
 * the weather tests set before opening the plan screen. Project setup, BOSS, machine(), pole() and
 * plan() come from PileProjectTest.
 */
package com.alrovio.cloudpiling;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.alrovio.cloudpiling.activity.AddWorkActivity;
import com.alrovio.cloudpiling.activity.AddWorkBActivity;
import com.alrovio.cloudpiling.activity.DeviceManageActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.activity.SelectPolenActivity;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.pilingmanager.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: making a construction plan (J71, J74-J79, J98). */
public class PlanTest extends PileProjectTest {

    /** Opens the plan screen from the task tab's add menu (J71) and waits for the project's machines. */
    static AddWorkActivity planScreen(ProjectActivity project) {
        addMenu(project, "制定施工计划");
        AddWorkActivity plan = next(project, AddWorkActivity.class);
        // Waiting for either condition lets one helper cover the no-machine case, where a dialog
        // shows up instead of the machine list.
        waitFor("the machines", () -> ((ListView) plan.findViewById(R.id.list_selectDevice)).getAdapter() != null
                || dialogText().contains("无法制定"));
        return plan;
    }

    /** Opens the map from the plan screen, picks there (the value the page's get_data() gives) and comes back. */
    static SelectPolenActivity pick(AddWorkActivity plan, String picked) {
        click(plan, R.id.btn_addPoint);
        SelectPolenActivity map = next(plan, SelectPolenActivity.class);
        // Tapping more makes the map evaluate get_data(). The test feeds the callback the value as
        // evaluateJavascript reports a string, in JSON quotes, for example "\"A1,A2,A3\"".
        click(map, R.id.btn_more);
        WebView web = map.findViewById(R.id.webView);
        assertEquals("javascript:get_data()", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(picked);
        // A real answer from the page closes the map at once.
        assertTrue(map.isFinishing());
        // Back on the plan screen, it shows the poles that were picked.
        returnTo(plan);
        return map;
    }

    static ShadowLocationManager location() {
        // Each call fetches the same system service from the application, so a setting made in one
        // call is seen by the next.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void makePlan() throws Exception {
        project("A1", "A2", "A3");
        ProjectActivity project = openProject(BOSS, 1);
        AddWorkActivity plan = planScreen(project);
        ListView machines = plan.findViewById(R.id.list_selectDevice);
        assertEquals("1号桩机\n", rows(machines));
        // Row 0 is the only machine, 1号桩机. Choosing a machine alone is not enough to go on.
        machines.performItemClick(null, 0, 0);
        click(plan, R.id.btn_next);
        assertTrue(dialogText().contains("您还未选择要进行施工的桩号"));

        // Tapped before the page has answered, get_data() gives nothing: the map stays open.
        click(plan, R.id.btn_addPoint);
        SelectPolenActivity early = next(plan, SelectPolenActivity.class);
        click(early, R.id.btn_more);
        shadowOf((WebView) early.findViewById(R.id.webView)).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(early.isFinishing());
        // Nothing is recorded as the upload path when get_data() gave nothing.
        assertEquals("", AppState.uploadPath);

        SelectPolenActivity map = pick(plan, "\"A1,A2,A3\"");
        assertEquals("选择桩位", text(map, R.id.txt_title));
        String url = shadowOf((WebView) map.findViewById(R.id.webView)).getLastLoadedUrl();
        // The map page address carries the user's token and the project id.
        assertEquals(server.baseUrl() + "index.php/index/login/map?token=" + server.store.userByMobile(BOSS).token
                + "&projectid=" + projectId, url);
        // Fetching that address from the stub server shows the page lists pole A3.
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("value=\"A3\""));
        ListView picked = plan.findViewById(R.id.list_selectAimTask);
        assertEquals("A1\nA2\nA3\n", rows(picked));
        // Deleting row 2 removes A3, so step 2 only receives A1 and A2, and A3 keeps planId 0 in
        // the store.
        picked.getAdapter().getView(2, null, picked).findViewById(R.id.img_delete).performClick();
        click(plan, R.id.btn_next);
        AddWorkBActivity step2 = next(plan, AddWorkBActivity.class);
        // The chosen poles reach step 2 joined with "@".
        assertEquals("A1@A2", step2.getIntent().getStringExtra("polenumber"));
        // 141 copies of 桩, one more than the 140-character limit for the remark.
        type(step2, R.id.edit_remarks, new String(new char[141]).replace('\0', '桩'));
        click(step2, R.id.btn_finish);
        assertTrue(dialogText(), dialogText().contains("备注不能超过140字"));
        clickDialogButton("知道了");
        type(step2, R.id.edit_remarks, "先打北侧");
        click(step2, R.id.btn_finish);
        waitForDialog("已成功制定新计划");
        clickDialogButton("确定");
        assertTrue(step2.isFinishing() && plan.isFinishing());
        Store.Plan stored = server.store.plans.get(0);
        assertEquals("先打北侧 " + machine(), stored.remark + " " + stored.meid);
        // Only the poles that were passed on get the new plan's id; A3 stays at 0.
        assertEquals(stored.id + " " + stored.id + " 0", pole("A1").planId + " " + pole("A2").planId + " " + pole("A3").planId);

        returnTo(project);
        // The task tab lists the plan's remark, then each pole followed by its delete entry.
        waitFor("the new plan", () -> rows(taskList(project, 0)).endsWith("备注：先打北侧\nA1\n删除\nA2\n删除\n"));
    }

    @Test
    public void leavingDropsPickedPoles() throws Exception {
        project("A1", "A2");
        ProjectActivity project = openProject(BOSS, 1);
        AddWorkActivity plan = planScreen(project);
        pick(plan, "\"A1\"");
        assertTrue(plan.findViewById(R.id.box_AimTask).isShown());
        // Leaving with Back throws away the pick, so the screen opened again starts with no poles.
        plan.onBackPressed();
        assertTrue(plan.isFinishing());
        plan = planScreen(project);
        ((ListView) plan.findViewById(R.id.list_selectDevice)).performItemClick(null, 0, 0);
        assertFalse(plan.findViewById(R.id.box_AimTask).isShown());
        click(plan, R.id.btn_next);
        assertTrue(dialogText().contains("您还未选择要进行施工的桩号"));
    }

    @Test
    public void busyMachineIsRefused() throws Exception {
        // plan() gives the only machine a plan already, so choosing it shows a toast and leaves it
        // unselected, and next then complains about the machine rather than the poles.
        plan(project("A1", "A2"), "A1", "先打北侧");
        AddWorkActivity plan = planScreen(openProject(BOSS, 1));
        ((ListView) plan.findViewById(R.id.list_selectDevice)).performItemClick(null, 0, 0);
        assertEquals("此桩机已有施工计划，请完成或删除任务后再试。", toast());
        click(plan, R.id.btn_next);
        assertTrue(dialogText().contains("您还未选择要制定计划的桩机"));
    }

    @Test
    public void noMachineOffersToAddOne() throws Exception {
        // With its only machine removed, the project has nothing to plan with; ok() checks that
        // the server accepted the removal.
        ok(post("index.php/project/index/remove_project_equipment", "token", project("A1"), "projectid", "" + projectId,
                "meid", "" + machine()));
        AddWorkActivity plan = planScreen(openProject(BOSS, 1));
        assertTrue(dialogText().contains("您还没有添加桩机到此项目"));
        clickDialogButton("去添加");
        // 去添加 opens DeviceManageActivity with the project id and user id as string extras, plus
        // autoGoAdd set to true.
        Intent intent = shadowOf(plan).getNextStartedActivity();
        assertEquals(DeviceManageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(projectId + " " + uid(BOSS) + " true", intent.getStringExtra("pojId") + " "
                + intent.getStringExtra("scid") + " " + intent.getBooleanExtra("autoGoAdd", false));
    }

    @Test
    public void weatherFromTheLocation() throws Exception {
        // A GPS fix is set before the screen opens, since the screen reads the location when it is
        // created.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(113.32);
        fix.setLatitude(23.12);
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        project("A1");
        AddWorkActivity plan = planScreen(openProject(BOSS, 1));
        waitFor("the weather", () -> plan.findViewById(R.id.box_weather).isShown());
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // The first two days of the stub forecast. The second label is tomorrow's day of the
        // month, worked out from today's date.
        assertTrue(texts(plan.findViewById(R.id.box_weather)).startsWith("未来五天天气\n今天\n晴\n18℃~28℃\n"
                + day.get(Calendar.DAY_OF_MONTH) + "日\n多云\n19℃~27℃\n"));
        // Leaving the screen ends its location updates.
        assertEquals(1, location().getLocationUpdateListeners().size());
        click(plan, R.id.btn_back);
        // Running onDestroy is what removes the listener, which is checked next.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(plan);
        assertTrue(location().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void weatherNeedsALocation() throws Exception {
        // With both providers off, opening the screen gives the no-provider toast.
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        project("A1");
        ProjectActivity project = openProject(BOSS, 1);
        planScreen(project).finish();
        assertEquals("没有可用的位置提供器", toast());
        // GPS is on but has no known fix, so the screen reports that it cannot get a location and
        // shows no weather.
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AddWorkActivity plan = planScreen(project);
        assertEquals("无法获取您的位置信息", toast());
        assertFalse(plan.findViewById(R.id.box_weather).isShown());
    }
}
