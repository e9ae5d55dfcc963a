// Part of the stand-in for the app's unreachable HTTP server: managing one project (summary,
// name, archiving, tolerance, members and roles, drivers, machines, work statistics).
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ManageRoutes {

    static void register(final PilingServer s) {
        final Store st = s.store;
        final String P = "index.php/project/index/";

        s.route(P + "project_setting", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                List<Object> sclist = new ArrayList<Object>();
                for (Store.Sub sub : st.subs) {
                    if (sub.projectId == p.id) {
                        sclist.add(Json.obj("status", sub.status, "company_name", st.company(sub.scid), "scid", "" + sub.scid));
                    }
                }
                return PilingServer.list(Json.obj("project", Json.obj("name", p.name, "address", p.address),
                        "statistics", st.statistics(p.id), "sclist", sclist));
            }
        });
        s.route(P + "set_project_name", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                ProjectRoutes.admin(st, r, p);
                String name = r.need("name", "请输入正确的项目名称");
                if (name.equals(p.name)) throw new PilingServer.Fail("项目名称不能与现有名称相同");
                p.name = name;
                r.msg = "项目名称修改成功";
                return null;
            }
        });
        s.route(P + "project_finish", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                ProjectRoutes.admin(st, r, p);
                p.stage = 2;
                p.finishTime = Store.time(System.currentTimeMillis(), "yyyy-MM-dd");
                for (Store.Equipment e : st.equipment) {
                    if (e.projectId == p.id) e.projectId = e.scid = 0;
                }
                r.msg = "归档项目成功";
                return null;
            }
        });
        s.route(P + "get_precision", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                return PilingServer.list(Json.obj("precision", ProjectRoutes.project(st, r).precision));
            }
        });
        s.route(P + "set_precision", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                ProjectRoutes.admin(st, r, p);
                double v;
                try {
                    v = Double.parseDouble(r.p("precision"));
                } catch (NumberFormatException e) {
                    throw new PilingServer.Fail("请输入正确的限差");
                }
                if (v < 2 || v > 10) throw new PilingServer.Fail("限差范围只能在2~10cm内");
                p.precision = String.valueOf(v);
                r.msg = "限差修改成功";
                return null;
            }
        });
        s.route(P + "project_member", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                int scid = r.id("scid");
                Map<String, List<Object>> groups = new LinkedHashMap<String, List<Object>>();
                for (Object[] role : Store.ROLES) {
                    for (Store.Member m : st.members) {
                        if (m.projectId != p.id || m.scid != scid || m.roleId != (Integer) role[0]) continue;
                        String group = m.roleId == 2 && m.isAdmin == 0 ? "施工单位管理员" : (String) role[1];
                        if (!groups.containsKey(group)) groups.put(group, new ArrayList<Object>());
                        Store.User u = st.user(m.uid);
                        groups.get(group).add(Json.obj("member_id", "" + u.uid, "truename", u.truename, "call", u.call, "role_id", m.roleId));
                    }
                }
                List<Object> out = new ArrayList<Object>();
                for (Map.Entry<String, List<Object>> g : groups.entrySet()) out.add(Json.obj("name", g.getKey(), "list", g.getValue()));
                return PilingServer.list(out);
            }
        });
        s.route(P + "delete_project_member", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                Store.Member m = managed(st, r, p);
                if (m.uid == p.creator || m.uid == r.user.uid) throw new PilingServer.Fail("无法移除该成员");
                for (Store.Pole pole : st.poles) {
                    if (pole.projectId == p.id && pole.stage == 5 && pole.driverUid == m.uid) throw new PilingServer.Fail("该机手正在施工，无法移除");
                }
                st.members.remove(m);
                Store.Sub sub = st.sub(p.id, m.uid);
                if (sub != null) {
                    sub.status = 0;
                    for (Store.Equipment e : st.equipment) {
                        if (e.projectId == p.id && e.scid == m.uid) e.projectId = e.scid = 0;
                    }
                }
                r.msg = m.roleId == 8 ? "已成功移除机手" : "已成功移除项目成员";
                return null;
            }
        });
        s.route(P + "update_role", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                Store.Member m = managed(st, r, p);
                int roleId = r.id("roleid");
                if (roleId == 2 || roleId == 8 || Store.roleName(roleId).isEmpty()) throw new PilingServer.Fail("请选择要修改的权限");
                if (m.roleId == 2 || m.roleId == 8) throw new PilingServer.Fail("无法修改该成员的权限");
                m.roleId = roleId;
                r.msg = "修改权限成功";
                return null;
            }
        });
        s.route(P + "project_dirver", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                int scid = r.id("scid");
                List<Object> busy = new ArrayList<Object>(), leisure = new ArrayList<Object>();
                for (Store.Member m : st.members) {
                    if (m.projectId != p.id || m.scid != scid || m.roleId != 8) continue;
                    boolean working = false;
                    for (Store.Pole pole : st.poles) working |= pole.projectId == p.id && pole.stage == 5 && pole.driverUid == m.uid;
                    if (working) busy.add(Json.obj("name", st.name(m.uid)));
                    else leisure.add(Json.obj("name", st.name(m.uid), "member_id", m.uid));
                }
                return PilingServer.list(Json.obj("busy", busy, "leisure", leisure));
            }
        });
        s.route(P + "project_equipment", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                int scid = r.id("scid");
                List<Object> busy = new ArrayList<Object>(), leisure = new ArrayList<Object>();
                for (Store.Equipment e : st.equipment) {
                    if (e.projectId != p.id || e.scid != scid) continue;
                    if (st.machineBusy(e.id)) busy.add(Json.obj("equipment_name", e.name, "equipment_number", e.number));
                    else leisure.add(Json.obj("equipment_name", e.name, "equipment_number", e.number, "me_id", e.id));
                }
                return PilingServer.list(Json.obj("busy", busy, "leisure", leisure));
            }
        });
        s.route(P + "add_project_equipment", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                Store.Member me = ProjectRoutes.role(st, r, p, 2);
                for (Store.Equipment e : ProjectRoutes.idleMachines(st, r)) {
                    e.projectId = p.id;
                    e.scid = me.scid;
                }
                r.msg = "已成功添加桩机";
                return null;
            }
        });
        s.route(P + "remove_project_equipment", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                Store.Member me = ProjectRoutes.role(st, r, p, 2);
                Store.Equipment e = st.equipment(r.id("meid"));
                if (e == null || e.projectId != p.id) throw new PilingServer.Fail("该桩机不在本项目中");
                if (me.isAdmin != 1 && e.scid != me.scid) throw new PilingServer.Fail("您没有权限进行此操作");
                if (st.machineBusy(e.id)) throw new PilingServer.Fail("该桩机有未完成的施工计划，无法移除");
                e.projectId = e.scid = 0;
                r.msg = "已成功删除桩机";
                return null;
            }
        });
        s.route(P + "sc_job_account", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                int scid = r.id("scid");
                int[] n = new int[6];
                Map<String, Integer> machines = new LinkedHashMap<String, Integer>(), drivers = new LinkedHashMap<String, Integer>();
                for (Store.Log l : st.logs) {
                    if (l.projectId != p.id || l.scid != scid) continue;
                    n[l.stage]++;
                    count(machines, l.equipment);
                    count(drivers, l.driver);
                }
                List<Object> equipment = new ArrayList<Object>(), driver = new ArrayList<Object>();
                for (Map.Entry<String, Integer> e : machines.entrySet()) equipment.add(Json.obj("equipment_name", e.getKey(), "num", "" + e.getValue()));
                for (Map.Entry<String, Integer> e : drivers.entrySet()) driver.add(Json.obj("driver_name", e.getKey(), "num", "" + e.getValue()));
                return PilingServer.list(Json.obj("subcontractor", Json.obj("already", "" + n[1], "abnormity", "" + n[3], "discard", "" + n[4]),
                        "equipment", equipment, "driver", driver));
            }
        });
    }

    /** The member named by "memberid" whom the caller (role 2: the creator, or a subcontractor for his own people) may manage. */
    private static Store.Member managed(Store st, PilingServer.Req r, Store.Project p) {
        Store.Member me = ProjectRoutes.role(st, r, p, 2);
        Store.Member m = st.member(p.id, r.id("memberid"));
        if (m == null) throw new PilingServer.Fail("该成员不在项目中");
        if (me.isAdmin != 1 && m.scid != me.scid) throw new PilingServer.Fail("您没有权限进行此操作");
        return m;
    }

    private static void count(Map<String, Integer> counts, String name) {
        if (name.isEmpty()) return;
        Integer n = counts.get(name);
        counts.put(name, n == null ? 1 : n + 1);
    }
}
