// Part of the stand-in for the app's unreachable HTTP server: construction plans, poles
// (temporary poles, marking built), construction logs and the pile map page.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class PlanRoutes {
    private static final String[] STAGES = {"", "已完成", "未施工", "异常", "废弃", "正在施工"};

    static void register(final PilingServer s) {
        final Store st = s.store;

        s.route("index.php/project/plan/plan_list", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                int scid = r.id("scid");
                List<Object> plans = new ArrayList<Object>();
                for (Store.Plan pl : st.plans) {
                    if (pl.projectId != p.id || pl.scid != scid) continue;
                    List<Object> poles = new ArrayList<Object>();
                    for (Store.Pole pole : st.planPoles(pl.id)) {
                        poles.add(Json.obj("pole_number", pole.number, "stage", pole.stage, "plan_id", "" + pl.id));
                    }
                    Store.Equipment e = st.equipment(pl.meid);
                    plans.add(0, Json.obj("equipment_name", e == null ? "" : e.name, "author", st.name(pl.author),
                            "remark", pl.remark, "c_time", Store.time(pl.created, "yyyy-MM-dd HH:mm"), "plan_pole", poles));
                }
                List<Object> out = new ArrayList<Object>();
                if (!plans.isEmpty()) out.add(Json.obj("work_name", st.company(scid), "list", plans));
                return PilingServer.list(out);
            }
        });
        s.route("index.php/project/plan/ongoing_pole", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                int scid = r.id("scid");
                List<Object> out = new ArrayList<Object>();
                for (Store.Pole pole : st.poles) {
                    Store.Equipment e = st.equipment(pole.meid);
                    if (pole.projectId != p.id || pole.stage != 5 || e == null || e.scid != scid) continue;
                    out.add(Json.obj("pole_number", pole.number, "start_time", Store.time(pole.startTime, "yyyy-MM-dd HH:mm"),
                            "equipment_name", e.name, "driver", st.name(pole.driverUid), "company_name", st.company(e.scid)));
                }
                return PilingServer.list(out);
            }
        });
        s.route("index.php/project/plan/sc_equipment", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                int scid = r.id("scid");
                List<Object> out = new ArrayList<Object>();
                for (Store.Equipment e : st.equipment) {
                    if (e.projectId == p.id && e.scid == scid) {
                        out.add(Json.obj("equipment_name", e.name, "me_id", "" + e.id, "check", st.machineBusy(e.id) ? 1 : 0));
                    }
                }
                return PilingServer.list(out);
            }
        });
        s.route("index.php/project/plan/add_plan", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                Store.Member me = ProjectRoutes.role(st, r, p, 2, 6);
                int scid = r.id("scid");
                if (me.isAdmin != 1 && scid != me.scid) throw new PilingServer.Fail("您没有权限进行此操作");
                Store.Equipment e = st.equipment(r.id("meid"));
                if (e == null || e.projectId != p.id || e.scid != scid) throw new PilingServer.Fail("您还未选择要制定计划的桩机");
                if (st.machineBusy(e.id)) throw new PilingServer.Fail("此桩机已有施工计划，请完成或删除任务后再试。");
                List<Store.Pole> poles = new ArrayList<Store.Pole>();
                for (String n : r.need("polenumber", "您还未选择要进行施工的桩号").split("@")) {
                    Store.Pole pole = st.pole(p.id, n.trim());
                    if (pole == null) throw new PilingServer.Fail("桩位" + n + "不存在");
                    if (pole.stage != 2) throw new PilingServer.Fail("桩位" + n + "已施工");
                    if (pole.planId != 0) throw new PilingServer.Fail("桩位" + n + "已在其他施工计划中");
                    if (!poles.contains(pole)) poles.add(pole);
                }
                String remark = r.p("remark");
                if (remark.length() > 140) throw new PilingServer.Fail("备注不能超过140字");
                Store.Plan plan = new Store.Plan();
                plan.id = st.nextId();
                plan.projectId = p.id;
                plan.scid = scid;
                plan.meid = e.id;
                plan.author = r.user.uid;
                plan.remark = remark.isEmpty() ? "暂无" : remark;
                plan.created = System.currentTimeMillis();
                st.plans.add(plan);
                String numbers = "";
                for (Store.Pole pole : poles) {
                    pole.planId = plan.id;
                    numbers += (numbers.isEmpty() ? "" : "、") + pole.number;
                }
                st.notice(p.id, "新施工计划", r.user.truename + "为桩机" + e.name + "制定了施工计划：" + numbers, r.user.uid);
                r.msg = "已成功制定新计划";
                return null;
            }
        });
        s.route("index.php/project/plan/del_pole", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                ProjectRoutes.role(st, r, p, 2, 6);
                Store.Plan plan = st.plan(r.id("planid"));
                if (plan == null || plan.projectId != p.id) throw new PilingServer.Fail("计划不存在");
                Store.Pole pole = st.pole(p.id, r.p("polenumber"));
                if (pole == null || pole.planId != plan.id) throw new PilingServer.Fail("该桩位不在计划中");
                if (pole.stage != 2) throw new PilingServer.Fail("该桩位已开始施工，无法删除");
                pole.planId = 0;
                if (st.planPoles(plan.id).isEmpty()) st.plans.remove(plan);
                r.msg = "已删除计划任务";
                return null;
            }
        });

        s.route("index.php/project/pole/pole_log", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                String number = r.p("pole_number");
                List<Store.Log> all = new ArrayList<Store.Log>();
                for (Store.Log l : st.logs) if (l.projectId == p.id && l.pole.contains(number)) all.add(0, l);
                return logs(all, r);
            }
        });
        s.route("index.php/project/pole/error_pole", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                String kind = r.p("stage");
                int stage = kind.equals("error") ? 3 : kind.equals("abandon") ? 4 : 0;
                if (stage == 0) throw new PilingServer.Fail("参数错误：stage");
                List<Store.Log> all = new ArrayList<Store.Log>();
                for (Store.Log l : st.logs) if (l.projectId == p.id && l.stage == stage) all.add(0, l);
                return logs(all, r);
            }
        });
        s.route("index.php/project/pole/mark_finish_pole", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                Store.Member me = ProjectRoutes.role(st, r, p, 2, 6);
                Store.Pole pole = st.pole(p.id, r.need("polenumber", "请输入正确的桩号"));
                if (pole == null) throw new PilingServer.Fail("桩位不存在");
                if (pole.stage == 1) throw new PilingServer.Fail("该桩位已完成");
                String remark = r.need("remark", "请输入备注");
                pole.stage = 1;
                Store.Plan plan = st.plan(pole.planId);
                st.log(pole, plan != null ? plan.scid : me.scid, 2, remark);
                r.msg = "标记成功";
                return null;
            }
        });
        s.route("index.php/project/pole/check_pole", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                if (st.pole(p.id, r.need("pole_number", "请输入桩号")) != null) throw new PilingServer.Fail("编号已存在，请重新设置");
                r.msg = "编号可用";
                return null;
            }
        });
        s.route("index.php/project/pole/temp_pole", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                ProjectRoutes.role(st, r, p, 2, 6);
                Object data;
                try {
                    data = Json.read(r.need("poledata", "请先保存您要添加的临时施工点"));
                } catch (RuntimeException e) {
                    throw new PilingServer.Fail("施工点数据格式错误");
                }
                if (!(data instanceof List) || ((List<?>) data).isEmpty()) throw new PilingServer.Fail("请先保存您要添加的临时施工点");
                List<Store.Pole> added = new ArrayList<Store.Pole>();
                for (Object o : (List<?>) data) {
                    if (!(o instanceof Map)) throw new PilingServer.Fail("施工点数据格式错误");
                    Map<?, ?> m = (Map<?, ?>) o;
                    Store.Pole pole = new Store.Pole();
                    pole.projectId = p.id;
                    pole.temporary = true;
                    pole.number = text(m, "pole_number", null);
                    pole.x = text(m, "x", null);
                    pole.y = text(m, "y", null);
                    pole.z = text(m, "z", "0");
                    pole.r = text(m, "pole_r", "0");
                    pole.length = text(m, "pole_length", "0");
                    if (pole.number.isEmpty() || pole.x.isEmpty() || pole.y.isEmpty()) throw new PilingServer.Fail("施工点的编号和坐标不能为空");
                    boolean twice = st.pole(p.id, pole.number) != null;
                    for (Store.Pole a : added) twice |= a.number.equals(pole.number);
                    if (twice) throw new PilingServer.Fail("编号" + pole.number + "已存在，请重新设置");
                    added.add(pole);
                }
                st.poles.addAll(added);
                r.msg = "已完成添加临时施工点";
                return null;
            }
        });
        s.route("index.php/project/ajax/check_pole", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                int num = 0;
                for (Store.Pole pole : st.poles) if (pole.projectId == p.id) num++;
                return PilingServer.list(Json.obj("num", num));
            }
        });

        // The pile map: every pole of the project; unplanned poles not yet built can be ticked,
        // and get_data() returns the ticked pole numbers as "A1,B2".
        s.route("index.php/index/login/map", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                StringBuilder b = new StringBuilder("<p>" + esc(p.name) + "</p><table border=\"1\">"
                        + "<tr><th></th><th>桩号</th><th>X</th><th>Y</th><th>状态</th></tr>");
                int n = 0;
                for (Store.Pole pole : st.poles) {
                    if (pole.projectId != p.id) continue;
                    n++;
                    boolean free = pole.stage == 2 && pole.planId == 0;
                    b.append("<tr><td>").append(free ? "<input type=\"checkbox\" name=\"pole\" value=\"" + esc(pole.number) + "\">" : "")
                            .append("</td><td>").append(esc(pole.number)).append("</td><td>").append(esc(pole.x))
                            .append("</td><td>").append(esc(pole.y)).append("</td><td>")
                            .append(pole.stage == 2 && pole.planId != 0 ? "已计划" : STAGES[pole.stage]).append("</td></tr>");
                }
                b.append("</table>").append(n == 0 ? "<p>暂未上传图纸</p>" : "")
                        .append("<script>function get_data(){var a=[],c=document.getElementsByName('pole');")
                        .append("for(var i=0;i<c.length;i++){if(c[i].checked)a.push(c[i].value);}return a.join(',');}</script>");
                return new PilingServer.Html(AccountRoutes.page("桩位图", b.toString()));
            }
        });
    }

    /** The log reply for the requested page: its entries grouped under their dates (PHP's [] when none) and the paging block. */
    private static Map<String, Object> logs(List<Store.Log> all, PilingServer.Req r) {
        int page = Math.max(1, r.p("page").isEmpty() ? 1 : r.id("page"));
        int total = (all.size() + ProjectRoutes.PAGE - 1) / ProjectRoutes.PAGE;
        Map<String, List<Object>> byDate = new LinkedHashMap<String, List<Object>>();
        for (Store.Log l : all.subList(Math.min(all.size(), (page - 1) * ProjectRoutes.PAGE), Math.min(all.size(), page * ProjectRoutes.PAGE))) {
            String date = Store.time(l.end, "yyyy-MM-dd");
            if (!byDate.containsKey(date)) byDate.put(date, new ArrayList<Object>());
            byDate.get(date).add(Json.obj("pole_number", l.pole, "stage", l.stage, "type", l.type,
                    "start_time", Store.time(l.start, "yyyy-MM-dd HH:mm"), "end_time", Store.time(l.end, "yyyy-MM-dd HH:mm"),
                    "equipment_name", l.equipment, "driver_name", l.driver, "company_name", l.company, "offset", l.offset,
                    "time", l.time, "plan_name", l.planName, "remark", l.remark));
        }
        Map<String, Object> data = PilingServer.list(byDate.isEmpty() ? new ArrayList<Object>() : byDate);
        data.put("hasnext", Json.obj("current_page", page, "total", total));
        return data;
    }

    private static String text(Map<?, ?> m, String key, String dflt) {
        Object v = m.get(key);
        String t = v == null ? "" : String.valueOf(v).trim();
        return t.isEmpty() && dflt != null ? dflt : t;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
