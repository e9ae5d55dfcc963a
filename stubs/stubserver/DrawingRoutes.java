// Part of the stand-in for the app's unreachable HTTP server: pile drawings. Files are uploaded
// through the web console (PilingServer.addDrawing); the app imports one into a project, which
// creates its poles, or withdraws it.
package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DrawingRoutes {

    static void register(final PilingServer s) {
        final Store st = s.store;

        s.route("index.php/project/Drawings/my_file", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                ProjectRoutes.project(st, r);
                List<Object> out = new ArrayList<Object>();
                for (Store.DrawingFile f : st.files) {
                    if (f.owner == r.user.uid) {
                        out.add(Json.obj("id", f.id, "name", f.name, "create_time", Store.time(f.created, "yyyy-MM-dd HH:mm")));
                    }
                }
                return PilingServer.list(out);
            }
        });
        s.route("index.php/project/Drawings/project_file", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                List<Object> out = new ArrayList<Object>();
                for (Store.Drawing d : st.drawings) {
                    if (d.projectId == p.id) {
                        out.add(Json.obj("drawings_id", d.id, "name", d.name, "create_time", Store.time(d.created, "yyyy-MM-dd HH:mm")));
                    }
                }
                return PilingServer.list(out);
            }
        });
        // Poles already in the project keep their state; only those not yet built take the
        // file's position.
        s.route("index.php/project/Drawings/import_file", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                ProjectRoutes.admin(st, r, p);
                int fileId = r.id("fileid");
                Store.DrawingFile file = null;
                for (Store.DrawingFile f : st.files) if (f.id == fileId && f.owner == r.user.uid) file = f;
                if (file == null) throw new PilingServer.Fail("请选择要导入的图纸");
                for (Store.Drawing d : st.drawings) {
                    if (d.projectId == p.id && d.fileId == fileId) throw new PilingServer.Fail("该图纸已导入本项目");
                }
                Store.Drawing d = new Store.Drawing();
                d.id = st.nextId();
                d.projectId = p.id;
                d.fileId = fileId;
                d.name = file.name;
                d.created = System.currentTimeMillis();
                st.drawings.add(d);
                for (String[] f : file.poles) {
                    Store.Pole pole = st.pole(p.id, f[0]);
                    if (pole == null) {
                        pole = new Store.Pole();
                        pole.projectId = p.id;
                        pole.number = f[0];
                        st.poles.add(pole);
                    } else if (pole.stage != 2) {
                        continue;
                    }
                    pole.drawingId = d.id;
                    pole.x = f[1];
                    pole.y = f[2];
                }
                st.notice(p.id, "桩位图已更新", r.user.truename + "导入了图纸" + file.name, r.user.uid);
                r.msg = "已成功设置桩位图";
                return null;
            }
        });
        // Poles of the drawing that are neither built nor planned go with it.
        s.route("index.php/project/Drawings/repeal_repeal", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Project p = ProjectRoutes.project(st, r);
                ProjectRoutes.admin(st, r, p);
                int id = r.id("drawings_id");
                Store.Drawing drawing = null;
                for (Store.Drawing d : st.drawings) if (d.id == id && d.projectId == p.id) drawing = d;
                if (drawing == null) throw new PilingServer.Fail("请选择要撤销的图纸");
                st.drawings.remove(drawing);
                for (Iterator<Store.Pole> it = st.poles.iterator(); it.hasNext(); ) {
                    Store.Pole pole = it.next();
                    if (pole.drawingId == id && pole.stage == 2 && pole.planId == 0) it.remove();
                }
                r.msg = "已撤销桩位图";
                return null;
            }
        });
    }
}
