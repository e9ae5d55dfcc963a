package com.alrovio.cloudpiling;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrovio.cloudpiling.activity.MainActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.cloudpiling.state.AppState;
import com.alrovio.cloudpiling.state.ItemCache;
import com.alrovio.cloudpiling.state.RegisterForm;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kongzue.baseframework.util.ActivityStack;
import com.kongzue.baseokhttp.HttpRequest;
import com.kongzue.basicplugin.util.Preferences;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;
import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import stubserver.PilingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the server replacement runs in-process on a free port and the app is
 * pointed at it, as the start command does; the screens are driven through their real views.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** No server answers here: requests fail as they do when the network is down. */
    protected static final String NO_NETWORK = "http://127.0.0.1:1/";

    protected PilingServer server;

    @Before
    public void startServer() throws Exception {
        server = PilingServer.start(0);
        CPApplication.API_BASE_URL = server.baseUrl();
        CPApplication.IMAGE_BASE_URL = server.baseUrl();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // The app keeps its session in static fields, which outlive one test in the same JVM.
        ActivityStack.getInstance().finishAll();
        AppState.clearAll();
        AppState.isDriver = false;
        AppState.uploadPath = "";
        ItemCache.clear();
        RegisterForm.clear();
    }

    @After
    public void stopServer() {
        // The main looper outlives the test: a reply still on its way would be handled in the next one.
        waitFor("the app's last requests", () -> !requesting());
        server.stop();
    }

    /** Whether a thread still carries one of the app's requests. */
    private static boolean requesting() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(HttpRequest.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds: server replies arrive from a worker thread. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view to click", view);
        view.performClick();
        idle();
    }

    /** The text of the activity's view with this id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible texts under a view, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Waits for the dialog shown last to carry this text. */
    protected static void waitForDialog(String text) {
        waitFor("dialog " + text, () -> dialogText().contains(text));
    }

    /** Clicks the button of the dialog shown last that carries this word. */
    protected static void clickDialogButton(String word) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = find(dialog.getWindow().getDecorView(), word, Button.class);
        if (button == null) {
            button = find(dialog.getWindow().getDecorView(), word, TextView.class);
        }
        assertNotNull("no button " + word + " in " + dialogText(), button);
        button.performClick();
        idle();
    }

    private static View find(View view, String word, Class<? extends TextView> type) {
        if (type.isInstance(view) && word.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), word, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the screen that the activity starts, checks its class, and opens it with the same intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        return open(from, screen).get();
    }

    /** As next, but keeps the controller, to pause and resume the screen as a return to it does. */
    protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        waitFor(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The screen comes back to the front, as when the screens it started have closed. */
    protected static void returnTo(Activity screen) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        idle();
    }

    /** Taps the row of the list that shows this text. */
    protected static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no row " + text);
    }

    /** A finger drags the list down at its start, or up at its end, and lets go; waits for the list's reply. */
    protected static void pull(PullToRefreshListView list, PullToRefreshBase.Mode way) {
        ListView rows = list.getRefreshableView();
        boolean down = way == PullToRefreshBase.Mode.PULL_FROM_START;
        rows.setSelection(down ? 0 : rows.getCount() - rows.getFooterViewsCount() - 1);
        idle();
        float y = down ? 10 : list.getHeight() - 10, step = down ? 10 : -10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 0; i < 99; i++) {
            y += step;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, y, 0));
        assertTrue("pull " + way + " not offered", list.isRefreshing());
        waitFor("the list's reply", () -> !list.isRefreshing());
    }

    /** Pulls the list down while the network is out: the pull ends all the same. */
    protected void pullOffline(PullToRefreshListView list) {
        CPApplication.API_BASE_URL = NO_NETWORK;
        pull(list, PullToRefreshBase.Mode.PULL_FROM_START);
        CPApplication.API_BASE_URL = server.baseUrl();
    }

    /**
     * Calls the server as another of its clients would (the web console, another phone): the
     * parameters as key, value pairs; returns the whole reply.
     */
    protected JSONObject post(String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        return new JSONObject(body.toString("UTF-8"));
    }

    /** Signs in from another phone of this user (which ends the app's session) and returns that session's token. */
    protected String token(String mobile, String password) throws Exception {
        return post("index.php/member/Publics/signin", "mobile", mobile, "password", password)
                .getJSONObject("data").getJSONObject("list").getString("token");
    }

    /** Logs out as the settings tab's 退出登录 does, so that another user can log in. */
    protected static void logout() {
        ItemCache.clear();
        AppState.clearAll();
        Preferences.getInstance().clear(RuntimeEnvironment.getApplication(), "user");
    }

    /** Logs in through the login screen as a user that the server holds, and opens the main screen. */
    protected MainActivity login(String mobile, String password) {
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        type(first, R.id.edit_username, mobile);
        type(first, R.id.edit_password, password);
        click(first, R.id.btn_login);
        return next(first, MainActivity.class);
    }

    /**
     * A user (password 123456) who has bound one piling machine and created a project with it, set
     * up through the server as his other phone would; returns the project id.
     */
    protected int createProject(String mobile, String truename, String projectName) throws Exception {
        server.addUser(mobile, "123456", truename);
        String token = token(mobile, "123456");
        String uid = "" + server.store.userByMobile(mobile).uid;
        post("index.php/equipment/Index/bind", "token", token, "equipment_number", "ZJ" + mobile, "equipment_name", "1号桩机");
        JSONArray idle = post("index.php/equipment/Index/leisure_list", "token", token, "scid", uid)
                .getJSONObject("data").getJSONArray("list");
        return Integer.parseInt(post("index.php/project/Publics/creates", "token", token, "name", projectName,
                "province", "440000", "city", "440100", "county", "440106", "meid", idle.getJSONObject(0).getString("id"))
                .getJSONObject("data").getJSONObject("list").getString("projectid"));
    }

    /** Logs in and opens the project in the given overview row (1 = the first project) as the user would. */
    protected ProjectActivity openProject(String mobile, int row) {
        // A cached overview (another user's, in a test that logs in twice) would show before the
        // fresh list arrives, and the tap could land on it.
        Preferences.getInstance().clear(RuntimeEnvironment.getApplication(), "cache");
        MainActivity main = login(mobile, "123456");
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) main.findViewById(R.id.list_allProject)).getRefreshableView();
        waitFor("the project list", () -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return next(main, ProjectActivity.class);
    }
}
