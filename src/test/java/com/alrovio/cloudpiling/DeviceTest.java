/*
 * Robolectric tests of binding, listing, renaming and deleting mobile stations (machines) and base
 * stations, using the devices tab, the "bind first" path from the project tab, and QR scanning.
 * The same account, MOBILE, is used both by otherPhone, which seeds data over HTTP with its own
 * token, and by devices, which logs in through FirstActivity and stores the MainActivity
 * controller in main. bindFromTab, renameAndDelete and the tests that resume main rely on devices
 * having run first. Tests that start with boundBefore have a company name set already. The others
 * meet the company-name prompt when a screen resumes, and companyName answers it.
 */
package com.alrovio.cloudpiling;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alrovio.cloudpiling.activity.AddDeviceActivity;
import com.alrovio.cloudpiling.activity.DeviceSettingActivity;
import com.alrovio.cloudpiling.activity.EditDeviceActivity;
import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.QRCodeActivity;
import com.alrovio.cloudpiling.fragment.DeviceSettingFragment;
import com.alrovio.cloudpiling.fragment.ProjectListFragment;
import com.alrovio.pilingmanager.R;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.kongzue.basicplugin.util.Preferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static com.alrovio.cloudpiling.SettingsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: mobile and base stations, from the devices tab and from "bind first" (J28, J49-J66). */
public class DeviceTest extends AppTest {

    /**
     * Serves as both the login phone number and the account that otherPhone signs in with.
     */
    private static final String MOBILE = "13900000002";
    /**
     * Stays null until otherPhone first signs in. devices also reads it to avoid adding the same
     * user twice.
     */
    private String token;
    /**
     * Set only by devices(). Tests pause and resume it to make the tab reload.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void camera() {
        // Reports a camera feature and registers one camera, so the scanner screen finds a camera
        // to open.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** The user's other phone, before the app logs in: signs in once, then calls the server with its token. */
    private JSONObject otherPhone(String path, String... keyValues) throws Exception {
        // The first call creates the user and signs in. Later calls reuse the token.
        if (token == null) {
            server.addUser(MOBILE, "123456", "李工");
            token = token(MOBILE, "123456");
        }
        // Copies the pairs with two free slots at the end, then fills them with the token pair.
        // For example, ("a", "1") becomes ("a", "1", "token", token).
        String[] all = Arrays.copyOf(keyValues, keyValues.length + 2);
        all[keyValues.length] = "token";
        all[keyValues.length + 1] = token;
        JSONObject reply = post(path, all);
        // Any status other than 0 fails the test, with the server's msg as the failure message.
        assertEquals(reply.getString("msg"), 0, reply.getInt("status"));
        return reply;
    }

    /** Binds a machine from the other phone and names the company (no startup prompt then). */
    private void boundBefore(String path, String... keyValues) throws Exception {
        otherPhone(path, keyValues);
        otherPhone("index.php/member/setting/set_company_name", "company_name", "华南桩基工程公司");
    }

    /** Logs in through the app and opens the devices tab once its machines have loaded. */
    private View devices() {
        // When otherPhone has already created the account, adding it again is skipped.
        if (token == null) {
            server.addUser(MOBILE, "123456", "李工");
        }
        // setup() drives the login screen to resumed before the fields are typed.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        type(first, R.id.edit_username, MOBILE);
        type(first, R.id.edit_password, "123456");
        click(first, R.id.btn_login);
        main = open(first, MainActivity.class);
        View page = tab(main.get(), R.id.radio_main_device, DeviceSettingFragment.class);
        // The stations' tab shows the same empty image: the machines' first reply comes before any tap.
        waitFor("the machines", () -> page.findViewById(R.id.img_empty).getVisibility() == View.VISIBLE
                || !rows(page, R.id.list_workingDevice).isEmpty() || !rows(page, R.id.list_freeDevice).isEmpty());
        return page;
    }

    private static void tap(View page, int id) {
        page.findViewById(id).performClick();
        idle();
    }

    /** The rows of a list as the adapter draws them. */
    private static String rows(View page, int id) {
        ListView list = page.findViewById(id);
        String out = "";
        // The adapter is checked on every pass, so a list without one yields "". Rows come from
        // the adapter, not from the list's children, so rows not laid out are included too.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out += texts(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    /** Taps "+" on the devices tab and picks the kind of station. */
    private AddDeviceActivity bindFromTab(View page, String kind) {
        tap(page, R.id.btn_add);
        // "+" opens a dialog listing the station kinds, and the row with the given text is chosen.
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), kind);
        return next(main.get(), AddDeviceActivity.class);
    }

    /** Answers the company-name prompt with this name. */
    private static void companyName(String name) {
        // The name goes into the prompt's txt_dialog_tip field, which is cast to an EditText,
        // before confirming.
        waitForDialog("设置公司名称");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txt_dialog_tip)).setText(name);
        clickDialogButton("确定");
    }

    @Test
    public void listMobileAndBaseStations() throws Exception {
        otherPhone("index.php/equipment/Index/bind", "equipment_number", "Z001", "equipment_name", "一号桩机");
        otherPhone("index.php/equipment/Index/bind", "equipment_number", "Z002", "equipment_name", "二号桩机");
        // Creating the project with the second machine (Z002) puts it in the working list with the
        // project's name; Z001 stays free.
        otherPhone("index.php/project/Publics/creates", "name", "天河桩基工程", "province", "440000", "city", "440100",
                "county", "440106", "meid", "" + server.store.equipment.get(1).id);
        boundBefore("index.php/equipment/index/bindBasestation", "bs_number", "B001", "basestation_name", "基准一号");
        View page = devices();
        waitFor("machines", () -> rows(page, R.id.list_freeDevice).contains("一号桩机"));
        assertTrue(rows(page, R.id.list_freeDevice).contains("设备编号：Z001"));
        // A regular expression is used because the bind time differs on each run.
        assertTrue(rows(page, R.id.list_workingDevice).matches("二号桩机\n设备编号：Z002\n绑定时间：.+\n参与项目：天河桩基工程\n"));

        tap(page, R.id.btn_tab_benchmark);
        waitFor("base stations", () -> !rows(page, R.id.list_benchmark).isEmpty());
        // The station was bound during this run, so its bind time starts with today's yyyy-MM-dd
        // date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(rows(page, R.id.list_benchmark).startsWith("基准一号\n设备编号：B001\n绑定时间：" + today));
    }

    @Test
    public void bindFirstBeforeCreatingAProject() {
        View page = devices();
        // A base-station jump from the devices tab leaves no type behind for "bind first".
        AddDeviceActivity base = bindFromTab(page, "绑定基准站");
        assertEquals("绑定基准站", text(base, R.id.txt_title));
        base.finish();

        // With no machine bound, adding a project asks the user to bind one first.
        tap(tab(main.get(), R.id.radio_main_project, ProjectListFragment.class), R.id.btn_add);
        assertTrue(dialogText().contains("您需要先绑定桩机才可以创建新项目"));
        clickDialogButton("开始绑定");
        ActivityController<DeviceSettingActivity> list = open(main.get(), DeviceSettingActivity.class);
        // The device list screen opened from "开始绑定" shows its empty status and then starts the
        // mobile-station form by itself.
        waitFor("the empty list", () -> list.get().findViewById(R.id.box_status).getVisibility() == View.VISIBLE);
        AddDeviceActivity add = next(list.get(), AddDeviceActivity.class);
        assertEquals("绑定移动站", text(add, R.id.txt_title));
        type(add, R.id.edit_deviceId, "Z100");
        type(add, R.id.edit_deviceName, "三号桩机");
        click(add, R.id.btn_finish);
        waitForDialog("已成功绑定桩机，是否继续添加");
        assertEquals("Z100 三号桩机", server.store.equipment.get(0).number + " " + server.store.equipment.get(0).name);
        clickDialogButton("返回");
        assertTrue(add.isFinishing());

        // Resuming the list brings up the company-name prompt, because this account has no name
        // yet.
        list.pause().resume();
        companyName("华南桩基工程公司");
        waitForDialog("已成功设置公司名称");
        assertEquals("华南桩基工程公司", server.store.userByMobile(MOBILE).companyName);
        waitFor("new machine", () -> rows(list.get().getWindow().getDecorView(), R.id.list_freeDevice).contains("三号桩机"));
        clickRow(list.get().findViewById(R.id.list_freeDevice), "三号桩机");
        EditDeviceActivity edit = next(list.get(), EditDeviceActivity.class);
        assertEquals("Z100 三号桩机", text(edit, R.id.edit_deviceId) + " " + text(edit, R.id.edit_deviceName));
        renamedThenReloadFails(edit, list);
        // After the failed reload, the old row and its old name remain, so the edit screen again
        // shows 三号桩机.
        clickRow(list.get().findViewById(R.id.list_freeDevice), "三号桩机");
        assertEquals("三号桩机", text(next(list.get(), EditDeviceActivity.class), R.id.edit_deviceName));

        // The list screen's own "+" goes straight to the mobile-station form, with no kind dialog.
        click(list.get(), R.id.btn_add);
        assertEquals("绑定移动站", text(next(list.get(), AddDeviceActivity.class), R.id.txt_title));
    }

    /** Renames the machine, then the list's reload fails: its rows and the stored is_create stay. */
    private void renamedThenReloadFails(EditDeviceActivity edit, ActivityController<?> list) {
        type(edit, R.id.edit_deviceName, "东区桩机");
        click(edit, R.id.btn_save);
        waitForDialog("修改设备名称成功");
        clickDialogButton("确定");
        // API_BASE_URL is static and shared by the app. Pointing it at NO_NETWORK makes the reload
        // on resume fail, and it is set back before the assertions so later steps reach the
        // server.
        CPApplication.API_BASE_URL = NO_NETWORK;
        list.pause().resume();
        waitForDialog("无法连接到网络，请重试或取消");
        clickDialogButton("取消");
        CPApplication.API_BASE_URL = server.baseUrl();
        // The controller is typed with a wildcard so that one helper serves both
        // DeviceSettingActivity and MainActivity.
        Activity screen = (Activity) list.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.box_freeDevice).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.box_status).getVisibility());
        // The stored is_create preference stays 1 through the failed reload.
        assertEquals(1, Preferences.getInstance().getInt(RuntimeEnvironment.getApplication(), "user", "is_create"));
    }

    @Test
    public void aFailedReloadKeepsTheMachines() throws Exception {
        boundBefore("index.php/equipment/Index/bind", "equipment_number", "Z001", "equipment_name", "一号桩机");
        View page = devices();
        waitFor("machine", () -> rows(page, R.id.list_freeDevice).contains("一号桩机"));
        clickRow(page.findViewById(R.id.list_freeDevice), "一号桩机");
        // Runs the same failed reload on the devices tab of MainActivity.
        renamedThenReloadFails(next(main.get(), EditDeviceActivity.class), main);
        clickRow(page.findViewById(R.id.list_freeDevice), "一号桩机");
        assertEquals("一号桩机", text(next(main.get(), EditDeviceActivity.class), R.id.edit_deviceName));
    }

    @Test
    public void bindBaseStationByScanning() {
        View page = devices();
        tap(page, R.id.btn_tab_benchmark);
        waitFor("empty list", () -> page.findViewById(R.id.img_empty).getVisibility() == View.VISIBLE);
        tap(page, R.id.btn_add);
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "绑定基准站");
        ActivityController<AddDeviceActivity> add = open(main.get(), AddDeviceActivity.class);
        assertEquals("绑定基准站", text(add.get(), R.id.txt_title));

        // scanner first refuses the camera. "去授权" then grants the permission and passes the
        // granted result to the activity.
        QRCodeActivity qr = scanner(add.get());
        clickDialogButton("去授权");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        permissionResult(qr, PackageManager.PERMISSION_GRANTED);
        assertEquals("授权成功", toast());
        // No camera frames arrive in the test, so the reader view's private listener is read by
        // reflection and called with a code directly.
        QRCodeReaderView.OnQRCodeReadListener reader = ReflectionHelpers.getField(qr.findViewById(R.id.qrdeCoderView), "mOnQRCodeReadListener");
        reader.onQRCodeRead("BS-7788", new PointF[0]);
        assertTrue(qr.isFinishing());
        // The scanned code appears in the number field only after the form resumes.
        add.pause().resume();
        assertEquals("BS-7788", text(add.get(), R.id.edit_deviceId));

        type(add.get(), R.id.edit_deviceName, "北区基准站");
        click(add.get(), R.id.btn_finish);
        waitForDialog("已成功绑定桩机，是否继续添加");
        assertEquals("BS-7788 北区基准站", server.store.baseStations.get(0).number + " " + server.store.baseStations.get(0).name);
        clickDialogButton("继续添加");
        // "继续添加" keeps the form open and clears both fields.
        assertEquals("", text(add.get(), R.id.edit_deviceId) + text(add.get(), R.id.edit_deviceName));

        add.get().finish();
        main.pause().resume();
        // Only names of 6 to 20 characters are accepted. 短名 has 2 and the next name has 21, so
        // both get the same toast; 华南桩基工程公司 has 8 and is accepted.
        companyName("短名");
        assertEquals("公司名称不可以少于6个字，或大于20字", toast());
        companyName("广州市天河区桩基础工程建设有限责任公司分部");
        assertEquals("公司名称不可以少于6个字，或大于20字", toast());
        companyName("华南桩基工程公司");
        waitForDialog("已成功设置公司名称");
        assertEquals("华南桩基工程公司", server.store.userByMobile(MOBILE).companyName);
        waitFor("new station", () -> rows(page, R.id.list_benchmark).contains("北区基准站"));
    }

    /** With the camera refused: taps scan and expects the camera permission explanation. */
    private static QRCodeActivity scanner(AddDeviceActivity add) {
        // The camera is refused first so that the scanner shows its explanation, which must
        // mention the camera and not location.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(add, R.id.btn_scan_deviceId);
        QRCodeActivity qr = next(add, QRCodeActivity.class);
        assertTrue(dialogText(), dialogText().contains("相机：用于扫描设备二维码") && !dialogText().contains("位置信息"));
        return qr;
    }

    /** The system's answer to the permission request. */
    private static void permissionResult(QRCodeActivity qr, int result) {
        // Answers with the request code of the last permission request, so the activity treats it
        // as the answer to its own request.
        qr.onRequestPermissionsResult(shadowOf(qr).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{result});
        idle();
    }

    @Test
    public void renameAndDeleteMobileStation() throws Exception {
        boundBefore("index.php/equipment/Index/bind", "equipment_number", "Z001", "equipment_name", "一号桩机");
        // The "移动站" kind picks the mobile station's dialog texts inside the helper.
        renameAndDelete(devices(), R.id.list_freeDevice, "修改移动站", "移动站");
        assertTrue(server.store.equipment.isEmpty());
    }

    @Test
    public void renameAndDeleteBaseStation() throws Exception {
        // The base station gets the same number and name as the mobile test, so renameAndDelete
        // can look for Z001 and 一号桩机 either way.
        boundBefore("index.php/equipment/index/bindBasestation", "bs_number", "Z001", "basestation_name", "一号桩机");
        View page = devices();
        tap(page, R.id.btn_tab_benchmark);
        renameAndDelete(page, R.id.list_benchmark, "修改基准站", "基准站");
        assertTrue(server.store.baseStations.isEmpty());
    }

    /** Renames the station Z001 "一号桩机" of the list, sees the list refreshed, then deletes it. */
    private void renameAndDelete(View page, int list, String title, String kind) {
        waitFor("station", () -> rows(page, list).contains("一号桩机"));
        clickRow(page.findViewById(list), "一号桩机");
        EditDeviceActivity edit = next(main.get(), EditDeviceActivity.class);
        assertEquals(title + " Z001", text(edit, R.id.txt_title) + " " + text(edit, R.id.edit_deviceId));
        type(edit, R.id.edit_deviceName, "东区桩机");
        click(edit, R.id.btn_save);
        waitForDialog("修改设备名称成功");
        clickDialogButton("确定");
        assertTrue(edit.isFinishing());

        // Resuming main reloads the list, which must now show the new name.
        main.pause().resume();
        waitFor("renamed", () -> rows(page, list).contains("东区桩机"));
        clickRow(page.findViewById(list), "东区桩机");
        edit = next(main.get(), EditDeviceActivity.class);
        click(edit, R.id.btn_deleteDevice);
        // The confirmation names the kind, the new name and the number.
        assertTrue(dialogText(), dialogText().contains("确定要删除" + kind + "东区桩机(Z001)吗？"));
        clickDialogButton("删除");
        // The success message differs by kind.
        waitForDialog(kind.equals("移动站") ? "删除移动站设备成功" : "删除基准站成功");
        clickDialogButton("确定");
        main.pause().resume();
        waitFor("empty list", () -> page.findViewById(R.id.img_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void deviceChecks() throws Exception {
        boundBefore("index.php/equipment/Index/bind", "equipment_number", "Z001", "equipment_name", "一号桩机");
        View page = devices();
        AddDeviceActivity add = bindFromTab(page, "绑定移动站");
        click(add, R.id.btn_finish);
        assertTrue(dialogText().contains("请输入正确的设备编号"));
        clickDialogButton("知道了");
        type(add, R.id.edit_deviceId, "Z001");
        click(add, R.id.btn_finish);
        assertTrue(dialogText().contains("请输入正确的名称"));
        clickDialogButton("知道了");
        type(add, R.id.edit_deviceName, "重复桩机");
        click(add, R.id.btn_finish);
        waitForDialog("该设备已被绑定");
        clickDialogButton("确定");

        // The camera refused: "取消" leaves the scanner; refused by the system, the settings page opens.
        QRCodeActivity qr = scanner(add);
        // "取消" on the camera explanation closes the scanner.
        clickDialogButton("取消");
        assertTrue(qr.isFinishing());
        qr = scanner(add);
        clickDialogButton("去授权");
        // A denial from the system gives a toast and opens the app's details page in the system
        // settings.
        permissionResult(qr, PackageManager.PERMISSION_DENIED);
        assertEquals("授权失败，请进入设置手动开启权限", toast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(qr).getNextStartedActivity().getAction());
        add.finish();

        waitFor("machine", () -> rows(page, R.id.list_freeDevice).contains("一号桩机"));
        clickRow(page.findViewById(R.id.list_freeDevice), "一号桩机");
        EditDeviceActivity edit = next(main.get(), EditDeviceActivity.class);
        // An empty name is rejected on the device with a dialog, before any request.
        type(edit, R.id.edit_deviceName, "");
        click(edit, R.id.btn_save);
        assertTrue(dialogText().contains("请输入正确桩机名称"));
        clickDialogButton("知道了");
        click(edit, R.id.btn_deleteDevice);
        clickDialogButton("取消");
        // Cancelling the delete leaves the stored machine as it was.
        assertEquals("一号桩机", server.store.equipment.get(0).name);

        // Started with no extras, the edit screen shows both invalid-input toasts and finishes.
        EditDeviceActivity bare = Robolectric.buildActivity(EditDeviceActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast("桩机ID无效") && ShadowToast.showedToast("桩机名称或编号无效"));
        assertTrue(bare.isFinishing());
    }
}
