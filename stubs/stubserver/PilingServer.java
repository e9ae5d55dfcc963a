// Part of the stand-in for the app's unreachable HTTP server: the core. An HttpServer on
// 127.0.0.1 answering every path of the app's API from the in-memory Store, plus the methods tests
// call to play the server's other clients (piling rigs, the driver app, the web console).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PilingServer {

    /** The work of one path: returns the reply's data object (see list()), or an Html page. */
    public interface Handler {
        Object handle(Req r);
    }

    /** A refused request: status 1 (any error) or 4 (stale token), and the msg shown to the user. */
    public static class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String msg) {
            super(msg);
            this.status = status;
        }

        public Fail(String msg) {
            this(1, msg);
        }
    }

    /** A page reply (text/html). */
    public static class Html {
        final String body;

        public Html(String body) {
            this.body = body;
        }
    }

    /** One request: its parameters (query and form), the logged-in caller, the success msg. */
    public static class Req {
        public final Map<String, String> params;
        public Store.User user;
        public String msg = "操作成功";

        Req(Map<String, String> params) {
            this.params = params;
        }

        /** The trimmed parameter, "" when absent. */
        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        /** The parameter, refused with msg when absent, empty or the text "null". */
        public String need(String name, String msg) {
            String v = p(name);
            if (v.isEmpty() || v.equals("null")) throw new Fail(msg);
            return v;
        }

        /** The parameter as an int, refused when it is not one. */
        public int id(String name) {
            try {
                return Integer.parseInt(p(name));
            } catch (NumberFormatException e) {
                throw new Fail("参数错误：" + name);
            }
        }
    }

    private static class Route {
        final boolean login;
        final Handler handler;

        Route(boolean login, Handler handler) {
            this.login = login;
            this.handler = handler;
        }
    }

    /** The stored state; tests may read it (under synchronized (store) while requests run). */
    public final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private HttpServer http;

    /** Registers a path (exact string after "/"); login routes need a current token. */
    void route(String path, boolean login, Handler handler) {
        routes.put(path, new Route(login, handler));
    }

    /** Wraps a reply's payload as {"list": value}. */
    static Map<String, Object> list(Object value) {
        return Json.obj("list", value);
    }

    /** Starts a server on 127.0.0.1 at port (0 = a free port). */
    public static PilingServer start(int port) throws IOException {
        final PilingServer s = new PilingServer();
        AccountRoutes.register(s);
        DeviceRoutes.register(s);
        ProjectRoutes.register(s);
        ManageRoutes.register(s);
        PlanRoutes.register(s);
        DrawingRoutes.register(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.serve(ex);
            }
        });
        s.http.start();
        return s;
    }

    /** The port the server listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL to put in CPApplication.API_BASE_URL, ending with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Stops the server at once. */
    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PilingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = new LinkedHashMap<String, String>();
            parse(ex.getRequestURI().getRawQuery(), params);
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
            String path = ex.getRequestURI().getRawPath().substring(1);
            Route route = routes.get(path);
            if (route == null) {
                reply(ex, 404, "application/json", Json.write(envelope(1, "接口不存在", null)));
                return;
            }
            Object result;
            int status = 0;
            String msg;
            Req r = new Req(params);
            synchronized (store) {
                try {
                    if (route.login) r.user = caller(r.p("token"));
                    result = route.handler.handle(r);
                    msg = r.msg;
                } catch (Fail f) {
                    status = f.status;
                    msg = f.getMessage();
                    result = null;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = 1;
                    msg = "服务器错误：" + e;
                    result = null;
                }
            }
            if (result instanceof Html) {
                reply(ex, 200, "text/html", ((Html) result).body);
            } else if (status != 0 && path.startsWith("index.php/index/")) {
                reply(ex, 200, "text/html", AccountRoutes.page("错误", "<p>" + msg + "</p>"));
            } else {
                reply(ex, 200, "application/json", Json.write(envelope(status, msg, result)));
            }
        } finally {
            ex.close();
        }
    }

    /** The user whose current token this is: status 1 without a token, 4 for any other token. */
    Store.User caller(String token) {
        if (token.isEmpty() || token.equals("null")) throw new Fail("请先登录");
        Store.User u = store.userByToken(token);
        if (u == null) throw new Fail(4, "该账号已在其他设备登录");
        return u;
    }

    private static Map<String, Object> envelope(int status, String msg, Object data) {
        return Json.obj("status", status, "msg", msg, "data", data == null ? Json.obj() : data);
    }

    private static void parse(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---- what the server's other clients do; tests call these to play them ----

    /** The last SMS code sent to this mobile (what the phone receives), or null. */
    public String smsCode(String mobile) {
        synchronized (store) {
            return store.smsCodes.get(mobile);
        }
    }

    /** Registers an account (as the app's registration would) and returns its uid. */
    public int addUser(String mobile, String password, String truename) {
        synchronized (store) {
            if (store.userByMobile(mobile) != null) throw new IllegalArgumentException("mobile already registered");
            return store.addUser(mobile, password, truename, mobile).uid;
        }
    }

    /** Registers a driver-app account (is_driver 1), or marks an existing account as one; returns its uid. */
    public int addDriver(String mobile, String password, String truename) {
        synchronized (store) {
            Store.User u = store.userByMobile(mobile);
            if (u == null) u = store.addUser(mobile, password, truename, mobile);
            u.isDriver = 1;
            return u.uid;
        }
    }

    /** Uploads a drawing file from the web console for this owner: poles laid out on a 5 m grid; returns the file id. */
    public int addDrawing(int ownerUid, String name, String... poleNumbers) {
        synchronized (store) {
            Store.DrawingFile f = new Store.DrawingFile();
            f.id = store.nextId();
            f.owner = ownerUid;
            f.name = name;
            f.created = System.currentTimeMillis();
            for (int k = 0; k < poleNumbers.length; k++) {
                f.poles.add(new String[]{poleNumbers[k], String.valueOf(5 * (k % 10)), String.valueOf(5 * (k / 10))});
            }
            store.files.add(f);
            return f.id;
        }
    }

    /** Publishes a notice to every member of the project (unread for all). */
    public void addNotice(int projectId, String title, String text) {
        synchronized (store) {
            store.notice(projectId, title, text, 0);
        }
    }

    /** A rig in the project reports a pole: 5 started (machine, driver), or its result 1 finished / 3 abnormal / 4 discarded, logged with the deviation offset ("1.2cm"). */
    public void reportPole(int projectId, String poleNumber, int stage, int meid, int driverUid, String offset) {
        synchronized (store) {
            Store.Pole pole = store.pole(projectId, poleNumber);
            Store.Equipment eq = store.equipment(meid);
            Store.User driver = store.user(driverUid);
            if (pole == null || eq == null || driver == null) throw new IllegalArgumentException("unknown pole, machine or driver");
            if (eq.projectId != projectId) throw new IllegalArgumentException("machine not in this project");
            if (stage != 1 && stage != 3 && stage != 4 && stage != 5) throw new IllegalArgumentException("stage must be 1, 3, 4 or 5");
            long now = System.currentTimeMillis();
            if (stage == 5 || pole.startTime == 0) pole.startTime = now;
            pole.stage = stage;
            pole.meid = meid;
            pole.driverUid = driverUid;
            if (stage == 5) return;
            Store.Log log = store.log(pole, eq.scid, 1, "");
            log.start = pole.startTime;
            log.equipment = eq.name;
            log.driver = driver.truename;
            log.offset = offset;
            log.time = Math.max(1, (now - pole.startTime) / 60000) + "分钟";
        }
    }

    /** Sets the newest app version record that member/publics/download answers (vital 1 = forced). */
    public void setAppVersion(int versionCode, String version, String info, String downloadUrl, int vital) {
        synchronized (store) {
            store.versionCode = versionCode;
            store.version = version;
            store.versionInfo = info;
            store.downloadUrl = downloadUrl;
            store.vital = vital;
        }
    }
}
