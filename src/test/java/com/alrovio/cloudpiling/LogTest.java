/*
 * Tests the construction log, the log search, the notice list and the abnormal and discarded pole
 * lists against the stub server, checking how each list pages and refreshes. project() seeds the
 * server and must run first: report() needs the id array it returns to file pole reports. Each
 * test then opens the project screen as BOSS and polls rows() until the list fills. The assertions
 * on these lists expect pages of ten entries: log lists add a date row above them (eleven rows), a
 * pull from the end appends the next page, and a pull from the start reloads page 1 only.
 */
package com.alrovio.cloudpiling;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alrovio.cloudpiling.activity.ErrorTaskActivity;
import com.alrovio.cloudpiling.activity.LogSearchActivity;
import com.alrovio.cloudpiling.activity.ProjectActivity;
import com.alrovio.pilingmanager.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The construction log, the log search, the notices and the abnormal and discarded poles of a project. */
public class LogTest extends AppTest {

    /**
     * BOSS owns every project here: project() creates it and fetches his token, and each test
     * opens the project screen as him.
     */
    static final String BOSS = "13800000001";

    /**
     * The project of BOSS with a drawing of poles P01..Pn that his other phone imported, and a
     * driver; returns {project id, machine id, driver uid}.
     */
    static int[] project(AppTest t, int poles) throws Exception {
        int pid = t.createProject(BOSS, "张工", "天河一号工地");
        // The import below is an API call and needs BOSS's token.
        String token = t.token(BOSS, "123456");
        String[] numbers = new String[poles];
        for (int k = 0; k < poles; k++) {
            // Zero-padded to match the names report() files, e.g. k = 0 gives "P01" and k = 12
            // gives "P13".
            numbers[k] = String.format("P%02d", k + 1);
        }
        // The drawing belongs to BOSS's uid, so his token can import it into the project.
        int file = t.server.addDrawing(t.server.store.userByMobile(BOSS).uid, "总图", numbers);
        t.post("index.php/project/Drawings/import_file", "token", token, "projectid", "" + pid, "fileid", "" + file);
        // Scans for the machine bound to this project; the last match wins, and meid stays 0 if
        // none matches.
        int meid = 0;
        for (Store.Equipment e : t.server.store.equipment) {
            if (e.projectId == pid) meid = e.id;
        }
        // The order {pid, meid, driver uid} is what report() reads by index 0, 1 and 2.
        return new int[]{pid, meid, t.server.addDriver("13900000001", "123456", "王师傅")};
    }

    /** The rig reports poles P<from>..P<to> with this stage (1 finished, 3 abnormal, 4 discarded, 5 started). */
    static void report(AppTest t, int[] project, int stage, int from, int to) {
        // Inclusive on both ends, so from == to files one report and from > to files none.
        for (int k = from; k <= to; k++) {
            // The deviation is always "1.5cm", which the log rows show after "偏差：".
            t.server.reportPole(project[0], String.format("P%02d", k), stage, project[1], project[2], "1.5cm");
        }
    }

    /** The texts of the rows that the list shows, one string a row. */
    static List<String> rows(PullToRefreshListView list) {
        ListView view = list.getRefreshableView();
        ListAdapter adapter = view.getAdapter();
        // The pull-to-refresh list wraps its adapter to add a header; unwrapping it keeps that
        // header out of the count, so index 0 is the first data row.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty list, so waitFor predicates can poll before the list has
        // an adapter.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is drawn anew from the adapter, with its texts joined and newlines turned
            // into spaces so that startsWith and contains see one line.
            out.add(texts(adapter.getView(i, null, view)).trim().replace('\n', ' '));
        }
        return out;
    }

    /**
     * Matches the date row above each page, since every report is filed during the test.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void constructionLogPagesUpAndRefreshesDown() throws Exception {
        // Thirteen poles, of which P13 stays unreported until the pull-down step.
        int[] p = project(this, 13);
        report(this, p, 1, 1, 11);
        report(this, p, 3, 12, 12);
        ProjectActivity project = openProject(BOSS, 1);
        click(project, R.id.radio_project_logs);
        PullToRefreshListView list = project.findViewById(R.id.list_logs);
        waitFor("the log", () -> !rows(list).isEmpty());
        List<String> rows = rows(list);
        // Eleven rows: the date row, then the ten newest of the twelve reports, P12 down to P03.
        assertEquals(11, rows.size());
        assertEquals(today(), rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("P12 异常") && rows.get(1).contains("设备：1号桩机")
                && rows.get(1).contains("机手：王师傅") && rows.get(1).contains("分包商：张工") && rows.get(1).contains("偏差：1.5cm"));
        assertTrue(rows.get(10), rows.get(10).startsWith("P03 已完成"));

        // Page 2 holds P02 and P01 under their own date row: 11 + 1 + 2 = 14.
        pull(list, PullToRefreshBase.Mode.PULL_FROM_END);
        rows = rows(list);
        assertEquals(14, rows.size());
        assertEquals(today(), rows.get(11));
        assertTrue(rows.get(13), rows.get(13).startsWith("P01 已完成"));
        // Once the last page is in, the list allows only pulling down.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

        // A pull-down starts again at page 1 and shows the newest entries only.
        report(this, p, 4, 13, 13);
        // Thirteen reports now; page 1 runs from P13 to P04, so P01 is gone.
        pull(list, PullToRefreshBase.Mode.PULL_FROM_START);
        rows = rows(list);
        assertEquals(11, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("P13 废弃"));
        assertFalse(rows.toString().contains("P01"));
        pullOffline(list);
    }

    @Test
    public void logSearchByPoleNumberShowsOnlyTheNewSearchAndPages() throws Exception {
        int[] p = project(this, 12);
        report(this, p, 1, 1, 12);
        ProjectActivity project = openProject(BOSS, 1);
        click(project, R.id.radio_project_logs);
        click(project, R.id.btn_search);
        LogSearchActivity search = next(project, LogSearchActivity.class);
        PullToRefreshListView list = search.findViewById(R.id.list_logs);
        EditText field = search.findViewById(R.id.edit_search);

        // "P1" matches P10, P11 and P12 only: a date row and three entries make 4 rows, newest
        // first.
        field.setText("P1");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the first search", () -> rows(list).size() == 4);
        assertTrue(rows(list).toString(), rows(list).get(1).startsWith("P12") && rows(list).get(3).startsWith("P10"));

        // Only P05 matches; two rows prove the earlier results were replaced, not appended to.
        field.setText("P05");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the second search", () -> rows(list).size() == 2);
        assertEquals(today(), rows(list).get(0));
        assertTrue(rows(list).get(1), rows(list).get(1).startsWith("P05 已完成"));

        // "P" matches all twelve reports, so the first page is full (11 rows) and the pull-up
        // brings P02 and P01 with a date row (14 rows).
        field.setText("P");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("a search of two pages", () -> rows(list).size() == 11);
        pull(list, PullToRefreshBase.Mode.PULL_FROM_END);
        assertEquals(14, rows(list).size());
        assertTrue(rows(list).get(13), rows(list).get(1).startsWith("P12") && rows(list).get(13).startsWith("P01"));
        pull(list, PullToRefreshBase.Mode.PULL_FROM_START);
        assertEquals(11, rows(list).size());
        assertFalse(rows(list).toString().contains("P01"));
        pullOffline(list);
    }

    @Test
    public void noticesPageAndClearTheNewMessageDot() throws Exception {
        // No drawing here, so the list holds only notices: these eleven plus the one the project's
        // creation adds.
        int pid = createProject(BOSS, "张工", "天河一号工地");
        for (int k = 1; k <= 11; k++) {
            server.addNotice(pid, "通知" + k, "第" + k + "条通知");
        }
        ProjectActivity project = openProject(BOSS, 1);
        View dot = project.findViewById(R.id.img_new_message);
        // The dot shows before the notice tab is opened, while the notices are unread.
        assertEquals(View.VISIBLE, dot.getVisibility());

        click(project, R.id.radio_project_notice);
        PullToRefreshListView list = project.findViewById(R.id.list_notice);
        // Notice rows have no date row: page 1 holds exactly ten, newest first.
        waitFor("the notices", () -> rows(list).size() == 10);
        assertTrue(rows(list).get(0), rows(list).get(0).startsWith("通知11") && rows(list).get(0).contains("第11条通知"));
        assertEquals(View.GONE, dot.getVisibility());
        int uid = server.store.userByMobile(BOSS).uid;
        // Iterates under the store's lock, so the notice list cannot change while it is checked
        // that opening the tab marked every notice read by BOSS.
        synchronized (server.store) {
            for (Store.Notice n : server.store.notices) {
                assertTrue(n.title, n.readBy.contains(uid));
            }
        }

        // Page 2 holds the last two of twelve, ending with the creation notice "项目已创建".
        pull(list, PullToRefreshBase.Mode.PULL_FROM_END);
        assertEquals(12, rows(list).size());
        assertTrue(rows(list).get(11), rows(list).get(11).startsWith("项目已创建"));

        // A thirteenth notice; the pull-down reloads page 1 only, so the creation notice drops
        // out.
        server.addNotice(pid, "停水通知", "明天停水");
        pull(list, PullToRefreshBase.Mode.PULL_FROM_START);
        assertEquals(10, rows(list).size());
        assertTrue(rows(list).get(0), rows(list).get(0).startsWith("停水通知"));
        assertFalse(rows(list).toString().contains("项目已创建"));
        pullOffline(list);
    }

    @Test
    public void abnormalAndDiscardedPolesPageAndRefresh() throws Exception {
        // P01..P12 abnormal and P13 discarded; P14 is reported abnormal later.
        int[] p = project(this, 14);
        report(this, p, 3, 1, 12);
        report(this, p, 4, 13, 13);
        ProjectActivity project = openProject(BOSS, 1);
        click(project, R.id.radio_project_setting);
        // The settings box must be visible before its buttons are clicked.
        waitFor("the summary", () -> project.findViewById(R.id.box_setting).getVisibility() == View.VISIBLE);

        click(project, R.id.btn_errorTask);
        ErrorTaskActivity abnormal = next(project, ErrorTaskActivity.class);
        // The same activity class serves both lists; the title tells them apart.
        assertEquals("异常桩位详情", text(abnormal, R.id.txt_title));
        PullToRefreshListView list = abnormal.findViewById(R.id.list_logs);
        waitFor("the abnormal poles", () -> !rows(list).isEmpty());
        // Eleven rows: the date row, then P12 down to P03.
        assertEquals(11, rows(list).size());
        assertTrue(rows(list).get(1), rows(list).get(1).startsWith("P12 异常"));

        // Pulling up brings page 2, not page 1 again.
        pull(list, PullToRefreshBase.Mode.PULL_FROM_END);
        List<String> rows = rows(list);
        assertEquals(14, rows.size());
        assertTrue(rows.get(13), rows.get(13).startsWith("P01 异常"));
        // The first and last positions of "P12" are equal only if it appears once, so page 2 did
        // not repeat page 1.
        assertEquals(rows.toString().indexOf("P12"), rows.toString().lastIndexOf("P12"));

        report(this, p, 3, 14, 14);
        // With P14 now abnormal, page 1 starts at P14.
        pull(list, PullToRefreshBase.Mode.PULL_FROM_START);
        assertEquals(11, rows(list).size());
        assertTrue(rows(list).get(1), rows(list).get(1).startsWith("P14 异常"));
        pullOffline(list);

        click(project, R.id.btn_scrapTask);
        ErrorTaskActivity discarded = next(project, ErrorTaskActivity.class);
        assertEquals("废弃桩位详情", text(discarded, R.id.txt_title));
        PullToRefreshListView scrap = discarded.findViewById(R.id.list_logs);
        // The discarded list holds only P13: its date row and one entry.
        waitFor("the discarded poles", () -> rows(scrap).size() == 2);
        assertTrue(rows(scrap).get(1), rows(scrap).get(1).startsWith("P13 废弃"));
    }
}
