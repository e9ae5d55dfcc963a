// Part of the stand-in for the app's unreachable HTTP server: the caller's project lists, project
// creation, roles, invitations (members, drivers, subcontractors) and project notices; plus the
// access checks the other project routes share.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ProjectRoutes {

    /** The project named by "projectid", refused unless it exists and the caller is a member. */
    static Store.Project project(Store st, PilingServer.Req r) {
        Store.Project p = st.project(r.id("projectid"));
        if (p == null) throw new PilingServer.Fail("项目不存在");
        if (st.member(p.id, r.user.uid) == null) throw new PilingServer.Fail("您不是该项目的成员");
        return p;
    }

    /** The caller's membership in an underway project, refused unless his role is one of roles. */
    static Store.Member role(Store st, PilingServer.Req r, Store.Project p, int... roles) {
        if (p.stage != 1) throw new PilingServer.Fail("项目已归档，无法操作");
        Store.Member m = st.member(p.id, r.user.uid);
        for (int role : roles) if (m.roleId == role) return m;
        throw new PilingServer.Fail("您没有权限进行此操作");
    }

    /** As role(), for the project's administrator (its creator) only. */
    static Store.Member admin(Store st, PilingServer.Req r, Store.Project p) {
        Store.Member m = role(st, r, p, 2);
        if (m.isAdmin != 1) throw new PilingServer.Fail("仅项目创建者可以进行此操作");
        return m;
    }

    static void register(final PilingServer s) {
        final Store st = s.store;

        s.route("index.php/project/publics/project_list", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                List<Object> out = new ArrayList<Object>();
                for (Store.Project p : st.projects) {
                    Store.Member m = st.member(p.id, r.user.uid);
                    if (m == null || p.stage != 1) continue;
                    out.add(Json.obj("id", p.id, "name", p.name, "intro", "", "icon", "", "background", p.background,
                            "background_url", "", "province", p.province, "city", p.city, "county", p.county,
                            "address", p.address, "c_name", st.company(p.creator), "c_id", p.creator, "c_time", p.cTime,
                            "finish_time", p.finishTime, "end_time", "", "stage", p.stage, "status", 0,
                            "read", st.unread(p.id, r.user.uid),
                            "role", Json.obj("role_id", m.roleId, "subcontractor_id", m.scid, "is_admin", m.isAdmin),
                            "statistics", st.statistics(p.id)));
                }
                return PilingServer.list(out);
            }
        });
        s.route("index.php/project/publics/project_list_all", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                List<Object> underway = new ArrayList<Object>(), finish = new ArrayList<Object>();
                for (Store.Project p : st.projects) {
                    Store.Member m = st.member(p.id, r.user.uid);
                    if (m == null) continue;
                    Map<String, Object> item = Json.obj("id", p.id, "name", p.name, "address", p.address,
                            "role", Json.obj("role_id", "" + m.roleId, "subcontractor_id", "" + m.scid, "is_admin", "" + m.isAdmin));
                    if (p.stage == 1) {
                        item.put("read", st.unread(p.id, r.user.uid));
                        underway.add(item);
                    } else {
                        finish.add(item);
                    }
                }
                return PilingServer.list(Json.obj("underway", underway, "finish", finish));
            }
        });
        s.route("index.php/project/Publics/creates", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                String name = r.need("name", "请输入正确的项目名称");
                String[] area = {r.need("province", "请选择正确的地址"), r.need("city", "请选择正确的地址"), r.need("county", "请选择正确的地址")};
                String address = "";
                for (String id : area) {
                    String n = AccountRoutes.areaName(id);
                    if (n == null) throw new PilingServer.Fail("请选择正确的地址");
                    address += n;
                }
                List<Store.Equipment> machines = idleMachines(st, r);
                Store.Project p = new Store.Project();
                p.id = st.nextId();
                p.creator = r.user.uid;
                p.name = name;
                p.province = Integer.parseInt(area[0]);
                p.city = Integer.parseInt(area[1]);
                p.county = Integer.parseInt(area[2]);
                p.address = address;
                p.background = 1 + p.id % 14;
                p.cTime = Store.time(System.currentTimeMillis(), "yyyy-MM-dd");
                st.projects.add(p);
                addMember(st, p.id, r.user.uid, 2, r.user.uid).isAdmin = 1;
                Store.Sub sub = new Store.Sub();
                sub.projectId = p.id;
                sub.scid = r.user.uid;
                st.subs.add(sub);
                for (Store.Equipment e : machines) {
                    e.projectId = p.id;
                    e.scid = r.user.uid;
                }
                st.notice(p.id, "项目已创建", r.user.truename + "创建了项目" + name, r.user.uid);
                r.msg = "创建项目成功";
                return PilingServer.list(Json.obj("projectid", "" + p.id));
            }
        });
        s.route("index.php/project/publics/show_role", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                List<Object> out = new ArrayList<Object>();
                for (Object[] role : Store.ROLES) {
                    int id = (Integer) role[0];
                    if (id != 2 && id != 8) out.add(Json.obj("id", id, "name", role[1], "description", role[2]));
                }
                return PilingServer.list(out);
            }
        });
        s.route("index.php/project/Publics/invite_member", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = project(st, r);
                Store.Member me = role(st, r, p, 2);
                List<Store.User> invited = new ArrayList<Store.User>();
                for (String mobile : r.need("mobiles", "请至少添加一个受邀请用户").split("@")) {
                    Store.User u = st.userByMobile(mobile.trim());
                    if (u == null) throw new PilingServer.Fail("邀请用户未注册：" + mobile);
                    if (st.member(p.id, u.uid) == null && !invited.contains(u)) invited.add(u);
                }
                String names = "";
                for (Store.User u : invited) {
                    addMember(st, p.id, u.uid, 7, me.scid);
                    names += (names.isEmpty() ? "" : "、") + u.truename;
                }
                if (!invited.isEmpty()) st.notice(p.id, "新成员加入", names + "加入了项目" + p.name, r.user.uid);
                r.msg = "已完成邀请";
                return null;
            }
        });
        s.route("index.php/project/Publics/invite_driver", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = project(st, r);
                Store.Member me = role(st, r, p, 2);
                Store.User u = st.userByMobile(r.p("mobile"));
                if (u == null || u.isDriver != 1) throw new PilingServer.Fail("该用户未注册机手端");
                if (st.member(p.id, u.uid) != null) throw new PilingServer.Fail("该用户已在项目中");
                addMember(st, p.id, u.uid, 8, me.scid);
                st.notice(p.id, "新机手加入", u.truename + "作为机手加入了项目" + p.name, r.user.uid);
                r.msg = "已完成邀请";
                return null;
            }
        });
        s.route("index.php/project/publics/add_subcontractor", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = project(st, r);
                admin(st, r, p);
                Store.User u = st.userByMobile(r.p("mobile"));
                if (u == null) throw new PilingServer.Fail("该用户未注册");
                Store.Sub sub = st.sub(p.id, u.uid);
                if (sub != null && sub.status == 1) throw new PilingServer.Fail("该分包商已在项目中");
                if (sub == null) {
                    sub = new Store.Sub();
                    sub.projectId = p.id;
                    sub.scid = u.uid;
                    st.subs.add(sub);
                }
                sub.status = 1;
                Store.Member m = st.member(p.id, u.uid);
                if (m == null) m = addMember(st, p.id, u.uid, 2, u.uid);
                m.roleId = 2;
                m.scid = u.uid;
                st.notice(p.id, "新分包商加入", st.company(u.uid) + "作为分包商加入了项目" + p.name, r.user.uid);
                r.msg = "邀请分包商成功";
                return null;
            }
        });
        s.route("index.php/project/Publics/notice", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = project(st, r);
                List<Store.Notice> all = new ArrayList<Store.Notice>();
                for (Store.Notice n : st.notices) if (n.projectId == p.id) all.add(0, n);
                int page = Math.max(1, r.p("page").isEmpty() ? 1 : r.id("page"));
                List<Object> out = new ArrayList<Object>();
                for (int k = (page - 1) * PAGE; k < Math.min(all.size(), page * PAGE); k++) {
                    Store.Notice n = all.get(k);
                    out.add(Json.obj("title", n.title, "create_time", Store.time(n.created, "yyyy-MM-dd HH:mm"), "count", n.text));
                }
                for (Store.Notice n : all) n.readBy.add(r.user.uid);
                Map<String, Object> data = PilingServer.list(out);
                data.put("hasnext", Json.obj("current_page", page, "total", (all.size() + PAGE - 1) / PAGE));
                return data;
            }
        });
    }

    /** Page size of the paged lists (notices, logs). */
    static final int PAGE = 10;

    static Store.Member addMember(Store st, int projectId, int uid, int roleId, int scid) {
        Store.Member m = new Store.Member();
        m.projectId = projectId;
        m.uid = uid;
        m.roleId = roleId;
        m.scid = scid;
        st.members.add(m);
        return m;
    }

    /** The caller's idle machines listed in "meid" ("12@40"), refused when none or one is not his and idle. */
    static List<Store.Equipment> idleMachines(Store st, PilingServer.Req r) {
        List<Store.Equipment> out = new ArrayList<Store.Equipment>();
        for (String id : r.need("meid", "请选择要添加到项目中的桩机").split("@")) {
            Store.Equipment e;
            try {
                e = st.equipment(Integer.parseInt(id.trim()));
            } catch (NumberFormatException x) {
                e = null;
            }
            if (e == null || e.owner != r.user.uid) throw new PilingServer.Fail("桩机不存在");
            if (e.projectId != 0) throw new PilingServer.Fail("桩机" + e.name + "已在其他项目中使用");
            if (!out.contains(e)) out.add(e);
        }
        return out;
    }
}
