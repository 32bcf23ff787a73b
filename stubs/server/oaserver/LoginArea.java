package oaserver;

import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;

/**
 * Login and session endpoints of the stand-in server: getkey.jsp, logon.jsp (password, remember-me
 * token, x=1 session check), fetch/validlogin.jsp, logout1.jsp, fetch/passwd.jsp, getmessage.jsp
 * polling and fetch/errorpost.jsp.
 */
class LoginArea {
    static final Charset GBK = Charset.forName("GBK");

    static void register(OaServer s) {
        s.on("getkey.jsp", r -> {
            r.charset = "GBK";
            String guid = UUID.randomUUID().toString();
            return "1\n" + guid + "\n" + Base64.getMimeEncoder().encodeToString(s.keyPair.getPublic().getEncoded());
        });
        s.on("logon.jsp", r -> logon(s, r));
        // with header sid: the key of a WebSocket reconnect (AD:), confirmed by the valid session
        s.on("fetch/validlogin.jsp", r -> r.header("sid") == null ? (r.user != null ? "ok" : "no-login")
                : (s.confirmReconnect(r.header("sid"), r.user) ? "ok" : "no-login"));
        s.on("logout1.jsp", r -> {
            if (r.sid != null) s.sessions.remove(r.sid);
            if (r.user != null) s.sessionKeys.values().removeIf(r.user::equals);
            return "ok";
        });
        s.on("fetch/passwd.jsp", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> user = s.user(r.user);
            String old = decrypt(s, r.ps("oldPassword").replace('_', '+'));
            if (!user.get("password").equals(old)) return "原密码错误";
            user.put("password", decrypt(s, r.ps("password").replace('_', '+')));
            return "ok";
        });
        s.on("getmessage.jsp", r -> {
            r.charset = "GBK";
            if (r.user == null) {
                r.reply("timeout", "1");
                return "";
            }
            String aid = r.header("aid");
            if (aid != null && !"NONE".equals(aid)) s.data.t("pushids", "user", "aid").add("user", r.user, "aid", aid);
            r.reply("msgcount", s.msgCount.apply(r.user));
            for (java.util.function.BiConsumer<Req, String> c : s.onPoll) c.accept(r, r.user);
            List<String> waiting = s.alerts.remove(r.user);
            if (waiting == null || waiting.isEmpty()) return "";
            StringBuilder sb = new StringBuilder("<m>");
            for (String a : waiting) sb.append("<v>").append(OaServer.escape(a)).append("</v>");
            return sb.append("</m>").toString();
        });
        s.on("fetch/errorpost.jsp", r -> {
            s.data.t("errors", "user", "report").add("user", r.user == null ? "" : r.user, "report", new String(r.body));
            return "ok";
        });
    }

    /** Decrypts a Base64 RSA (PKCS#1 v1.5) ciphertext of GBK text made with the public key of getkey.jsp. */
    static String decrypt(OaServer s, String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) s.keyPair.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64.trim())), GBK);
        } catch (Exception e) {
            return null;
        }
    }

    private static String logon(OaServer s, Req r) {
        r.charset = "GBK";
        String id = r.ps("userName");
        Map<String, String> user = s.user(id);
        if (user == null) {
            r.reply("error", "1");
            return "用户名或密码错误";
        }
        if ("1".equals(r.p("x"))) {
            // session check of a restored session: no password, only the cookie
            if (!id.equals(r.user)) return "会话已失效";
            r.reply("skey", skeyOf(s, id));
        } else {
            String password = r.ps("password");
            boolean ok = id.equals(s.data.t("tokens", "token", "user").rows.stream()
                    .filter(t -> t.get("token").equals(password)).map(t -> t.get("user")).findFirst().orElse(null));
            if (!ok) ok = user.get("password").equals(decrypt(s, password));
            if (!ok) {
                r.reply("error", "1");
                return "用户名或密码错误";
            }
            r.reply("Set-Cookie", "SID=" + s.newSession(id) + "; Path=/");
            r.reply("skey", s.newSessionKey(id));
            if ("1".equals(r.p("r"))) {
                String token = "T" + UUID.randomUUID().toString().replace("-", "");
                s.data.t("tokens", "token", "user").add("token", token, "user", id);
                r.reply("password", token);
            }
        }
        r.reply("msgcount", s.msgCount.apply(id));
        r.reply("sex", user.get("sex"));
        r.reply("name", b64(user.get("name")));
        Map<String, String> dept = s.data.t("depts").first("id", user.get("dept"));
        r.reply("orgName", b64(dept == null ? "" : dept.get("name")));
        r.reply("title", b64(user.get("title")));
        r.reply("iconId", user.get("icon"));
        r.reply("notice", "1");
        r.reply("websocket", "1");
        r.reply("revision", "20");
        r.reply("update_id", "T1");
        for (java.util.function.BiConsumer<Req, String> c : s.onLogin) c.accept(r, id);
        return "ok";
    }

    private static String skeyOf(OaServer s, String id) {
        List<String> keys = new ArrayList<>();
        s.sessionKeys.forEach((k, v) -> {
            if (v.equals(id)) keys.add(k);
        });
        return keys.isEmpty() ? s.newSessionKey(id) : keys.get(0);
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(GBK));
    }
}
