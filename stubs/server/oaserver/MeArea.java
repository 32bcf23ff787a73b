package oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Endpoints of the stand-in server for the Me tab: profile, avatar, feedback, QR actions.
 *
 * PC web login: a PC login page asks fetch/pclogin.jsp for a code (shown there as a QR code) and
 * polls fetch/pclogin.jsp?code= for its state (new, scanned, ok,&lt;user&gt; or cancel); the phone
 * scans the code (fetch/qraction.jsp tkx=) and confirms or cancels it (act=2 / act=9). The data
 * file holds one issued code as well.
 */
class MeArea {
    static void register(OaServer s) {
        // 我的资料: 职位, 部门, 性别, 手机, 邮箱, 座机
        s.list("41", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            Map<String, String> u = s.user(r.user);
            rows.add(new String[]{u.get("title"), deptName(s, u), "2".equals(u.get("sex")) ? "女" : "男",
                    u.get("mobile"), u.get("email"), u.get("phone")});
            return rows;
        });

        // avatar: body = PNG bytes; the new icon id <user>_<n> goes to every online user (E2)
        s.on("fetch/iconpost.jsp", r -> {
            if (r.user == null) return "no-login";
            if (r.body.length == 0) return "上传失败";
            Data.Table icons = s.data.t("icons", "id", "user", "data");
            String id = r.user + "_" + (icons.where("user", r.user).size() + 1);
            icons.add("id", id, "user", r.user, "data", Base64.getEncoder().encodeToString(r.body));
            s.user(r.user).put("icon", id);
            for (Map<String, String> u : s.data.t("users").rows) s.push(u.get("id"), "E2:" + r.user + "," + id);
            return id;
        });
        s.on("fetch/icondownload.jsp", r -> {
            Map<String, String> icon = s.data.t("icons", "id", "user", "data").first("id", r.ps("id"));
            return icon == null ? new byte[0] : Base64.getDecoder().decode(icon.get("data"));
        });

        // 意见反馈: 0:name 1:job 2:content 3:time 4:sex 5:online 6:dept 7:replied 8:guid 9:id 10:icon
        s.list("oth01", r -> {
            String key = r.search("name");
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> f : s.data.t("feedback").rows) {
                Map<String, String> u = s.user(f.get("user"));
                if (key == null || u.get("name").contains(key) || f.get("content").contains(key)) found.add(f);
            }
            found.sort((a, b) -> b.get("time").compareTo(a.get("time")));
            List<String[]> rows = new ArrayList<>();
            for (Map<String, String> f : found) {
                Map<String, String> u = s.user(f.get("user"));
                rows.add(new String[]{u.get("name"), u.get("title"), f.get("content"), f.get("time"), u.get("sex"),
                        s.isOnline(u.get("id")) ? "1" : "x", deptName(s, u), f.get("replied"), f.get("guid"), f.get("id"), u.get("icon")});
            }
            return r.page(rows);
        });

        // the PC login page: a new code, or the state of one
        s.on("fetch/pclogin.jsp", r -> {
            Data.Table codes = s.data.t("pclogins", "code", "state", "user");
            if (r.p("code") == null) {
                String code = "PCL" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
                codes.add("code", code, "state", "new");
                return code;
            }
            Map<String, String> c = codes.first("code", r.p("code"));
            if (c == null) return "error";
            return "ok".equals(c.get("state")) ? "ok," + c.get("user") : c.get("state");
        });

        s.on("fetch/qraction.jsp", r -> {
            if (r.user == null) return "no-login";
            Data.Table codes = s.data.t("pclogins", "code", "state", "user");
            if (r.p("tkx") != null) {
                Map<String, String> c = codes.first("code", r.p("tkx"));
                if (c == null || !"new".equals(c.get("state"))) return "error";
                c.put("state", "scanned");
                c.put("user", r.user);
                return "ok,1";
            }
            if (r.p("act") != null) {
                for (Map<String, String> c : codes.where("user", r.user)) {
                    if ("scanned".equals(c.get("state"))) c.put("state", "2".equals(r.p("act")) ? "ok" : "cancel");
                }
                return "ok";
            }
            return qrCode(s, r);
        });

        // the action (action=) of the menu item tapped on the code the user scanned last
        s.on("fetch/qractionx.jsp", r -> {
            if (r.user == null) return "no-login";
            if (!"sign".equals(r.p("action"))) return "未知操作：" + r.ps("action");
            Map<String, String> pending = s.data.t("qrpending", "user", "code").first("user", r.user);
            if (pending == null) return "没有待执行的操作";
            s.data.t("qrpending").rows.remove(pending);
            Map<String, String> q = s.data.t("qrcodes").first("code", pending.get("code"));
            Data.Table signs = s.data.t("qrsigns", "code", "user", "time");
            for (Map<String, String> sign : signs.where("code", q.get("code"))) {
                if (r.user.equals(sign.get("user"))) return "您已签到：" + q.get("title");
            }
            signs.add("code", q.get("code"), "user", r.user, "time", now());
            return "签到成功：" + q.get("title");
        });

        // push on/off of the settings page: S3 / S2, given back in the notice header of the next login
        s.frames.put('S', (user, frame) -> {
            Data.Table notices = s.data.t("notices", "user", "notice");
            Map<String, String> n = notices.first("user", user);
            if (n == null) n = notices.add("user", user);
            n.put("notice", "S2".equals(frame) ? "0" : "1");
        });
        s.onLogin.add((r, user) -> {
            Map<String, String> n = s.data.t("notices", "user", "notice").first("user", user);
            if (n != null) r.ex.getResponseHeaders().set("notice", n.get("notice"));
        });

        // the page whose address a phone scans in the login view's server setting
        s.on("/app.jsp", r -> {
            r.reply("Content-Type", "text/html; charset=UTF-8");
            String url = "http://" + r.header("Host") + "/app.jsp";
            return "<html><body><p>移动办公服务器地址</p><p>" + url + "</p><p>在登录页面的设置中扫描本页地址的二维码</p></body></html>";
        });
    }

    /** A scanned chy: code: p = code + the caller's parameter. */
    private static String qrCode(OaServer s, Req r) {
        String p = r.ps("p");
        Map<String, String> q = null;
        for (Map<String, String> row : s.data.t("qrcodes").rows) {
            if (p.startsWith(row.get("code"))) q = row;
        }
        if (q == null) return "error";
        String kind = q.get("kind");
        if ("card".equals(kind)) {
            Map<String, String> u = s.user(q.get("target"));
            return "1," + u.get("name") + "\n" + deptName(s, u) + " " + u.get("title") + "\n手机：" + u.get("mobile")
                    + "\n邮箱：" + u.get("email");
        }
        if ("sign".equals(kind)) {
            Data.Table pending = s.data.t("qrpending", "user", "code");
            pending.rows.removeAll(pending.where("user", r.user));
            pending.add("user", r.user, "code", q.get("code"));
            return "3," + q.get("title") + "\n签到,2,sign;;返回";
        }
        if ("page".equals(kind)) return "2.1," + q.get("target");
        return "";
    }

    static String deptName(OaServer s, Map<String, String> user) {
        Map<String, String> dept = s.data.t("depts").first("id", user.get("dept"));
        return dept == null ? "" : dept.get("name");
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
