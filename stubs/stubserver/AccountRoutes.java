// Part of the stand-in for the app's unreachable HTTP server: accounts (SMS codes, registration,
// login, settings, feedback), the region list, the weather forecast, the app version and the
// static pages (terms, manual, FAQ).
package stubserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AccountRoutes {
    private static final String P = "index.php/member/Publics/";
    private static final Map<String, List<?>> DATA = new HashMap<String, List<?>>();

    static void register(final PilingServer s) {
        final Store st = s.store;

        s.route(P + "sendsms", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                String mobile = mobile(r, "mobile");
                String code = st.randomDigits(6);
                st.smsCodes.put(mobile, code);
                System.out.println("SMS " + mobile + ": " + code);
                r.msg = "验证码已发送";
                return null;
            }
        });
        s.route(P + "apichecksmscode", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                String mobile = mobile(r, "mobile");
                if (st.userByMobile(mobile) != null) throw new PilingServer.Fail("该手机号已注册，请直接登录");
                checkCode(st, mobile, r.p("code"));
                return null;
            }
        });
        s.route(P + "register", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                String mobile = mobile(r, "mobile");
                if (st.userByMobile(mobile) != null) throw new PilingServer.Fail("该手机号已注册，请直接登录");
                checkCode(st, mobile, r.p("code"));
                String password = password(r);
                String truename = r.need("truename", "请输入姓名");
                String call = r.p("call").isEmpty() ? mobile : r.p("call");
                st.smsCodes.remove(mobile);
                Store.User u = st.addUser(mobile, password, truename, call);
                st.issueToken(u);
                r.msg = "注册成功";
                return PilingServer.list(st.userJson(u));
            }
        });
        s.route(P + "signin", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.User u = registered(st, mobile(r, "mobile"));
                if (!u.password.equals(r.p("password"))) throw new PilingServer.Fail("密码错误");
                st.issueToken(u);
                r.msg = "登录成功";
                return PilingServer.list(st.userJson(u));
            }
        });
        s.route(P + "signin_code", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.User u = registered(st, mobile(r, "mobile"));
                checkCode(st, u.mobile, r.p("code"));
                st.smsCodes.remove(u.mobile);
                st.issueToken(u);
                r.msg = "登录成功";
                return PilingServer.list(st.userJson(u));
            }
        });
        s.route(P + "check_member_register", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.User u = st.userByMobile(mobile(r, "mobile"));
                Store.Project p = st.project(r.id("projectid"));
                if (p == null) throw new PilingServer.Fail("项目不存在");
                r.msg = "";
                if (u == null) return PilingServer.list(Json.obj("is_register", 0, "exist", 0, "truename", ""));
                return PilingServer.list(Json.obj("is_register", 1, "exist", st.member(p.id, u.uid) == null ? 0 : 1,
                        "truename", u.truename));
            }
        });

        s.route("index.php/member/publics/city_list", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                String pid = r.p("pid").isEmpty() ? "0" : r.p("pid");
                List<Object> out = new ArrayList<Object>();
                for (Object o : data("regions.json")) if (pid.equals(((Map<?, ?>) o).get("area_parent_id"))) out.add(o);
                return PilingServer.list(out);
            }
        });
        s.route("index.php/member/publics/get_weather", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                try {
                    Double.parseDouble(r.p("lon"));
                    Double.parseDouble(r.p("lat"));
                } catch (NumberFormatException e) {
                    throw new PilingServer.Fail("无法获取您的位置信息");
                }
                Calendar day = Calendar.getInstance();
                List<Object> future = new ArrayList<Object>();
                for (Object o : data("weather.json")) {
                    Map<String, Object> d = Json.obj();
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) d.put((String) e.getKey(), e.getValue());
                    d.put("date", Store.time(day.getTimeInMillis(), "yyyyMMdd"));
                    future.add(d);
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
                return PilingServer.list(Json.obj("result", Json.obj("future", future)));
            }
        });
        s.route("index.php/member/publics/download", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                return PilingServer.list(Json.obj("version_code", st.versionCode, "info", st.versionInfo,
                        "version", st.version, "downloadurl", st.downloadUrl, "vital", st.vital));
            }
        });

        s.route("index.php/member/setting/set_company_name", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                String name = r.need("company_name", "公司名称不可以为空");
                if (name.length() < 6 || name.length() > 20) throw new PilingServer.Fail("公司名称不可以少于6个字，或大于20字");
                r.user.companyName = name;
                r.msg = "已成功设置公司名称";
                return null;
            }
        });
        s.route("index.php/member/setting/set_call", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                r.user.call = mobile(r, "call");
                r.msg = "您的联系方式已成功修改";
                return null;
            }
        });
        s.route("index.php/member/setting/set_password", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                r.user.password = password(r);
                r.msg = "您的密码已成功修改";
                return null;
            }
        });
        s.route("index.php/member/setting/opinion", true, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                Store.Opinion o = new Store.Opinion();
                o.uid = r.user.uid;
                o.marking = r.p("marking");
                o.relation = r.p("relation");
                o.question = r.need("question", "请输入反馈意见");
                o.time = System.currentTimeMillis();
                st.opinions.add(o);
                r.msg = "您的反馈已收到";
                return null;
            }
        });

        s.route("index.php/index/publics/terms.html", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                return new PilingServer.Html(page("服务条款", "<p>使用本应用即表示您同意：账号仅限本人使用，请妥善保管密码；"
                        + "项目、桩位和施工记录由项目成员共同维护，请如实填写；我们仅为提供服务使用您的手机号和位置信息。</p>"));
            }
        });
        s.route("index.php/index/publics/manual", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                return new PilingServer.Html(page("使用手册", "<ol><li>在【设备】中绑定移动站或基准站。</li>"
                        + "<li>在【项目】中创建项目并选择闲置桩机。</li><li>邀请成员和机手，在【设置】中导入桩位图。</li>"
                        + "<li>在【任务】中制定施工计划，在【日志】中查看施工记录。</li></ol>"));
            }
        });
        s.route("index.php/index/publics/issue", false, new PilingServer.Handler() {
            public Object handle(PilingServer.Req r) {
                return new PilingServer.Html(page("常见问题", "<p><b>为什么无法创建项目？</b> 请先绑定桩机，并保证至少有一台闲置桩机。</p>"
                        + "<p><b>为什么看不到桩位图？</b> 请项目创建者使用电脑上传图纸，再在 app 中选择图纸。</p>"));
            }
        });
    }

    /** A data file (a JSON array), read once. */
    private static synchronized List<?> data(String name) {
        if (!DATA.containsKey(name)) DATA.put(name, (List<?>) Json.load(name));
        return DATA.get(name);
    }

    /** The name of a region of regions.json, or null. */
    static String areaName(String areaId) {
        for (Object o : data("regions.json")) {
            Map<?, ?> m = (Map<?, ?>) o;
            if (areaId.equals(m.get("area_id"))) return (String) m.get("area_name");
        }
        return null;
    }

    /** A small HTML page. */
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    private static String mobile(PilingServer.Req r, String name) {
        String m = r.p(name);
        if (!m.matches("\\d{11}")) throw new PilingServer.Fail("请输入正确的手机号");
        return m;
    }

    private static String password(PilingServer.Req r) {
        String p = r.p("password");
        if (p.length() < 6 || p.length() > 20) throw new PilingServer.Fail("密码长度不能小于6位，不能大于20位");
        return p;
    }

    private static Store.User registered(Store st, String mobile) {
        Store.User u = st.userByMobile(mobile);
        if (u == null) throw new PilingServer.Fail("该手机号未注册");
        return u;
    }

    private static void checkCode(Store st, String mobile, String code) {
        String sent = st.smsCodes.get(mobile);
        if (sent == null) throw new PilingServer.Fail("请先获取验证码");
        if (!sent.equals(code)) throw new PilingServer.Fail("验证码错误");
    }
}
