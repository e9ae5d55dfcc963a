// Part of the stand-in for the app's unreachable HTTP server: the caller's devices, mobile stations
// (pile machines) and base stations: bind, list, rename, unbind.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class DeviceRoutes {

    static void register(final PilingServer s) {
        final Store st = s.store;

        s.route("index.php/equipment/Index/bind", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                String number = r.need("equipment_number", "请输入正确的设备编号");
                String name = r.need("equipment_name", "请输入正确的名称");
                for (Store.Equipment e : st.equipment) {
                    if (e.number.equals(number)) throw new PilingServer.Fail("该设备已被绑定");
                }
                Store.Equipment e = new Store.Equipment();
                e.id = st.nextId();
                e.owner = r.user.uid;
                e.number = number;
                e.name = name;
                e.bindTime = System.currentTimeMillis();
                st.equipment.add(e);
                r.msg = "绑定成功";
                return null;
            }
        });
        s.route("index.php/equipment/index/bindBasestation", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                String number = r.need("bs_number", "请输入正确的设备编号");
                String name = r.need("basestation_name", "请输入正确的名称");
                for (Store.BaseStation b : st.baseStations) {
                    if (b.number.equals(number)) throw new PilingServer.Fail("该设备已被绑定");
                }
                Store.BaseStation b = new Store.BaseStation();
                b.id = st.nextId();
                b.owner = r.user.uid;
                b.number = number;
                b.name = name;
                b.bindTime = System.currentTimeMillis();
                st.baseStations.add(b);
                r.msg = "绑定成功";
                return null;
            }
        });
        s.route("index.php/equipment/index/manage", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                List<Object> leisure = new ArrayList<Object>(), busy = new ArrayList<Object>();
                for (Store.Equipment e : st.equipment) {
                    if (e.owner != r.user.uid) continue;
                    Map<String, Object> m = Json.obj("id", e.id, "member_name", r.user.truename, "equipment_name", e.name,
                            "equipment_number", e.number, "bind_time", Store.time(e.bindTime, "yyyy-MM-dd HH:mm"));
                    if (e.projectId == 0) {
                        leisure.add(m);
                    } else {
                        m.put("projectname", st.project(e.projectId).name);
                        busy.add(m);
                    }
                }
                return PilingServer.list(Json.obj("leisure", leisure, "busy", busy));
            }
        });
        s.route("index.php/equipment/index/listBasestation", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                List<Object> out = new ArrayList<Object>();
                for (Store.BaseStation b : st.baseStations) {
                    if (b.owner != r.user.uid) continue;
                    out.add(Json.obj("id", b.id, "member_name", r.user.truename, "basestation_name", b.name,
                            "basestation_number", b.number, "bind_time", String.valueOf(b.bindTime / 1000)));
                }
                return PilingServer.list(out);
            }
        });
        s.route("index.php/equipment/Index/leisure_list", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                List<Object> out = new ArrayList<Object>();
                for (Store.Equipment e : st.equipment) {
                    if (e.owner != r.user.uid || e.projectId != 0) continue;
                    out.add(Json.obj("equipment_name", e.name, "id", String.valueOf(e.id), "equipment_number", e.number));
                }
                return PilingServer.list(out);
            }
        });
        s.route("index.php/equipment/Index/update", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                String name = r.need("equipment_name", "请输入正确桩机名称");
                mine(st, r).name = name;
                r.msg = "修改设备名称成功";
                return null;
            }
        });
        s.route("index.php/equipment/Index/relieve", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Equipment e = mine(st, r);
                if (e.projectId != 0) throw new PilingServer.Fail("该桩机正在项目中使用，请先从项目中移除");
                st.equipment.remove(e);
                r.msg = "删除移动站设备成功";
                return null;
            }
        });
        s.route("index.php/equipment/index/updateBasestation", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                String name = r.need("basestation_name", "请输入正确的名称");
                myStation(st, r).name = name;
                r.msg = "修改设备名称成功";
                return null;
            }
        });
        s.route("index.php/equipment/index/deleteBasestation", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                st.baseStations.remove(myStation(st, r));
                r.msg = "删除基准站成功";
                return null;
            }
        });
    }

    private static Store.Equipment mine(Store st, PilingServer.Req r) {
        Store.Equipment e = st.equipment(r.id("meid"));
        if (e == null || e.owner != r.user.uid) throw new PilingServer.Fail("桩机不存在");
        return e;
    }

    private static Store.BaseStation myStation(Store st, PilingServer.Req r) {
        int id = r.id("mbid");
        for (Store.BaseStation b : st.baseStations) {
            if (b.id == id && b.owner == r.user.uid) return b;
        }
        throw new PilingServer.Fail("基准站不存在");
    }
}
