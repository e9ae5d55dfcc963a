// Part of the stand-in for the app's unreachable HTTP server: the in-memory model (users, tokens,
// SMS codes, projects, members and roles, subcontractors, devices, drawings, poles, plans, logs,
// notices, feedback, app version) and the lookups and derived values the routes share.
// Callers hold the lock (synchronized on the Store).
package stubserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Store {

    public static class User {
        public int uid, isDriver;
        public String mobile, password, truename, nickname, call, avatar = "", idnumber = "", companyName = "", token = "";
    }

    /** stage 1 underway, 2 archived. */
    public static class Project {
        public int id, creator, province, city, county, background, stage = 1;
        public String name, address, cTime, finishTime = "", precision = "5.0";
    }

    /** A user's place in a project: role (see ROLES), the subcontractor (scid = its account uid) he works for, admin flag. */
    public static class Member {
        public int projectId, uid, roleId, scid, isAdmin;
    }

    /** A subcontractor (施工单位) of a project: scid = uid of its account; status 1 active, 0 removed. */
    public static class Sub {
        public int projectId, scid, status = 1;
    }

    /** A mobile station / pile machine; projectId 0 = idle, scid = the subcontractor it works for there. */
    public static class Equipment {
        public int id, owner, projectId, scid;
        public String number, name;
        public long bindTime;
    }

    public static class BaseStation {
        public int id, owner;
        public String number, name;
        public long bindTime;
    }

    /** A drawing uploaded through the web console; poles are {number, x, y}. */
    public static class DrawingFile {
        public int id, owner;
        public String name;
        public long created;
        public List<String[]> poles = new ArrayList<String[]>();
    }

    /** A drawing file imported into a project. */
    public static class Drawing {
        public int id, projectId, fileId;
        public String name;
        public long created;
    }

    /** stage: 1 finished, 2 not built, 3 abnormal, 4 discarded, 5 being built. planId 0 = unplanned. */
    public static class Pole {
        public int projectId, drawingId, planId, meid, driverUid, stage = 2;
        public String number, x, y, z = "0", r = "0", length = "0";
        public boolean temporary;
        public long startTime;
    }

    public static class Plan {
        public int id, projectId, scid, meid, author;
        public String remark;
        public long created;
    }

    /** type 1 = reported by a rig, 2 = marked finished in the app. */
    public static class Log {
        public int projectId, scid, stage, type;
        public String pole, equipment = "", driver = "", company, offset = "", time = "", planName = "", remark = "";
        public long start, end;
    }

    public static class Notice {
        public int id, projectId;
        public String title, text;
        public long created;
        public Set<Integer> readBy = new HashSet<Integer>();
    }

    public static class Opinion {
        public int uid;
        public String marking, relation, question;
        public long time;
    }

    /** Roles: id, name, description. */
    public static final Object[][] ROLES = {
            {2, "项目创建人（总管理）", "管理项目、成员、机手、桩机和图纸"},
            {6, "项目负责人", "项目负责人可制定施工计划"},
            {3, "总承包商", "总承包商仅可以查看项目数据"},
            {4, "监理", "监理仅可以查看项目数据"},
            {5, "业主", "业主仅可以查看项目数据"},
            {8, "机手", "使用机手端施工"},
            {7, "访客", "仅查看项目整体进度、计划和日志"},
    };

    public final List<User> users = new ArrayList<User>();
    public final Map<String, String> smsCodes = new HashMap<String, String>();
    public final List<Project> projects = new ArrayList<Project>();
    public final List<Member> members = new ArrayList<Member>();
    public final List<Sub> subs = new ArrayList<Sub>();
    public final List<Equipment> equipment = new ArrayList<Equipment>();
    public final List<BaseStation> baseStations = new ArrayList<BaseStation>();
    public final List<DrawingFile> files = new ArrayList<DrawingFile>();
    public final List<Drawing> drawings = new ArrayList<Drawing>();
    public final List<Pole> poles = new ArrayList<Pole>();
    public final List<Plan> plans = new ArrayList<Plan>();
    public final List<Log> logs = new ArrayList<Log>();
    public final List<Notice> notices = new ArrayList<Notice>();
    public final List<Opinion> opinions = new ArrayList<Opinion>();
    public int versionCode = 3, vital = 0;
    public String version = "3.0.0", versionInfo = "", downloadUrl = "";
    private int lastId;
    private final SecureRandom random = new SecureRandom();

    int nextId() {
        return ++lastId;
    }

    String randomDigits(int n) {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < n; k++) b.append(random.nextInt(10));
        return b.toString();
    }

    static String time(long ms, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(ms));
    }

    // ---- users ----

    User addUser(String mobile, String password, String truename, String call) {
        User u = new User();
        u.uid = nextId();
        u.mobile = mobile;
        u.password = password;
        u.truename = truename;
        u.nickname = truename;
        u.call = call;
        users.add(u);
        return u;
    }

    public User user(int uid) {
        for (User u : users) if (u.uid == uid) return u;
        return null;
    }

    public User userByMobile(String mobile) {
        for (User u : users) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    User userByToken(String token) {
        for (User u : users) if (u.token.equals(token)) return u;
        return null;
    }

    /** A new session: the previous token of this user stops working (status 4). */
    void issueToken(User u) {
        u.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    /** The user object of signin / signin_code / register. */
    Map<String, Object> userJson(User u) {
        boolean devices = false;
        for (Equipment e : equipment) devices |= e.owner == u.uid;
        for (BaseStation b : baseStations) devices |= b.owner == u.uid;
        return Json.obj("uid", u.uid, "mobile", u.mobile, "avatar", u.avatar, "nickname", u.nickname,
                "truename", u.truename, "idnumber", u.idnumber, "is_create", devices ? 1 : 0, "token", u.token,
                "call", u.call, "is_driver", u.isDriver, "company_name", u.companyName);
    }

    /** A subcontractor's shown name: its company name, else its account's real name. */
    String company(int scid) {
        User u = user(scid);
        if (u == null) return "";
        return u.companyName.isEmpty() ? u.truename : u.companyName;
    }

    String name(int uid) {
        User u = user(uid);
        return u == null ? "" : u.truename;
    }

    // ---- projects and members ----

    public Project project(int id) {
        for (Project p : projects) if (p.id == id) return p;
        return null;
    }

    public Member member(int projectId, int uid) {
        for (Member m : members) if (m.projectId == projectId && m.uid == uid) return m;
        return null;
    }

    Sub sub(int projectId, int scid) {
        for (Sub s : subs) if (s.projectId == projectId && s.scid == scid) return s;
        return null;
    }

    static String roleName(int roleId) {
        for (Object[] r : ROLES) if ((Integer) r[0] == roleId) return (String) r[1];
        return "";
    }

    /** Unread notices of this user in this project. */
    int unread(int projectId, int uid) {
        int n = 0;
        for (Notice x : notices) if (x.projectId == projectId && !x.readBy.contains(uid)) n++;
        return n;
    }

    /** Adds a notice to a project; the user who caused it (0 = nobody) has it read. */
    void notice(int projectId, String title, String text, int actorUid) {
        Notice n = new Notice();
        n.id = nextId();
        n.projectId = projectId;
        n.title = title;
        n.text = text;
        n.created = System.currentTimeMillis();
        if (actorUid != 0) n.readBy.add(actorUid);
        notices.add(n);
    }

    /** Pole counts: all, without (2), already (1), underway (5), abnormity (3), discard (4), lock (planned, unbuilt), ratio (%). */
    Map<String, Object> statistics(int projectId) {
        int[] n = new int[6];
        int all = 0, lock = 0;
        for (Pole p : poles) {
            if (p.projectId != projectId) continue;
            all++;
            n[p.stage]++;
            if (p.planId != 0 && p.stage == 2) lock++;
        }
        return Json.obj("all", all, "without", n[2], "already", n[1], "underway", n[5], "abnormity", n[3],
                "discard", n[4], "lock", lock, "ratio", all == 0 ? 0 : Math.round(100f * n[1] / all));
    }

    // ---- devices, poles, plans, logs ----

    public Equipment equipment(int id) {
        for (Equipment e : equipment) if (e.id == id) return e;
        return null;
    }

    public Pole pole(int projectId, String number) {
        for (Pole p : poles) if (p.projectId == projectId && p.number.equals(number)) return p;
        return null;
    }

    Plan plan(int id) {
        for (Plan p : plans) if (p.id == id) return p;
        return null;
    }

    /** Poles of a plan. */
    List<Pole> planPoles(int planId) {
        List<Pole> l = new ArrayList<Pole>();
        for (Pole p : poles) if (p.planId == planId) l.add(p);
        return l;
    }

    /** True while a plan of this machine still has a pole not built or being built. */
    boolean machineBusy(int meid) {
        for (Plan pl : plans) {
            if (pl.meid != meid) continue;
            for (Pole p : planPoles(pl.id)) if (p.stage == 2 || p.stage == 5) return true;
        }
        for (Pole p : poles) if (p.meid == meid && p.stage == 5) return true;
        return false;
    }

    /** Writes a log entry for a pole's current stage, ended now. */
    Log log(Pole pole, int scid, int type, String remark) {
        Log l = new Log();
        l.projectId = pole.projectId;
        l.scid = scid;
        l.pole = pole.number;
        l.stage = pole.stage;
        l.type = type;
        l.company = company(scid);
        l.remark = remark;
        l.start = l.end = System.currentTimeMillis();
        Plan plan = plan(pole.planId);
        if (plan != null) l.planName = name(plan.author);
        logs.add(l);
        return l;
    }
}
