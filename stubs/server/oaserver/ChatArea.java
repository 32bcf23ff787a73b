package oaserver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Endpoints of the stand-in server for messages and chat: conversations, groups, short messages, message centre, notices, files.
 *
 * Chat: a client's WebSocket packet "I0<type><len>,<tag>;<peer>;<peerName>;<time>;;<content>" is
 * stored (table chatmsgs) and sent to the recipient (or to every other member of a group "$gid")
 * as an I frame in the layout the recipient parses. A recipient without a WebSocket gets the
 * packet queued (table chatoffline); the queue is sent as one "E0:<xml>" frame at the user's next
 * getmessage.jsp poll that finds the user's WebSocket connected (the client polls once right
 * after its WebSocket is authenticated, and every 8 minutes after). A revoke "I011,-<tag>;..."
 * marks the message revoked, sends "E4:..." to connected recipients and turns a still queued
 * packet into a revoked one ("-<tag>").
 *
 * Badge counts for s.msgCount: unreadMessages (field 0) and unreadNotices (field 2).
 */
class ChatArea {
    static void register(OaServer s) {
        s.frames.put('I', (user, frame) -> relay(s, user, frame.substring(1)));
        s.onLogin.add((r, user) -> mtime(s, r, user));
        s.onPoll.add((r, user) -> {
            mtime(s, r, user);
            deliverOffline(s, user);
        });

        // ---------------------------------------------------------------- groups
        s.list("im01", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            String key = r.search("key");
            for (Map<String, String> g : s.data.t("chatgroups").rows) {
                if (!members(g).contains(r.user) || (key != null && !g.get("name").contains(key))) continue;
                rows.add(new String[]{"$" + g.get("gid"), "g" + g.get("gid"), g.get("name"), String.valueOf(members(g).size())});
            }
            return r.page(rows);
        });
        s.list("im02", r -> {
            if (r.user == null || r.ps("gid").isEmpty()) return "<head>1</head>";
            Map<String, String> g = group(s, r.ps("gid"));
            if (g == null) return "<head>2</head>";
            if (!members(g).contains(r.user)) return "<head>3</head>";
            List<String[]> rows = new ArrayList<>();
            rows.add(new String[]{g.get("owner"), g.get("name"), g.get("desc")});
            for (String id : members(g)) {
                Map<String, String> u = s.user(id);
                if (u != null) rows.add(new String[]{id, u.get("name"), u.get("icon"), u.get("sex") + online(s, id)});
            }
            return rows;
        });
        s.post("ima01", r -> {
            if (r.user == null) return "no-login";
            String name = r.ps("groupName").trim();
            if (name.isEmpty() || name.contains(";")) return "创建失败：群组名称无效";
            Set<String> ids = new LinkedHashSet<>();
            ids.add(r.user);
            for (String id : r.ps("userIds").split(",")) {
                if (s.user(id.trim()) != null) ids.add(id.trim());
            }
            if (ids.size() < 2) return "创建失败：群组至少需要2人";
            Data.Table t = s.data.t("chatgroups");
            String gid = t.nextId("gid");
            t.add("gid", gid, "name", name, "desc", r.ps("groupDesc"), "owner", r.user, "members", String.join(",", ids));
            return "$" + gid + ";g" + gid + ";" + name + ";" + ids.size();
        });
        s.post("ima02", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> g = group(s, r.ps("groupId"));
            if (g == null || !members(g).contains(r.user)) return "添加失败：群组不存在";
            Set<String> ids = members(g);
            // "id/name;id/name;"
            for (String item : r.ps("userIds").split(";")) {
                String id = item.split("/")[0].trim();
                if (s.user(id) != null) ids.add(id);
            }
            g.put("members", String.join(",", ids));
            return "ok";
        });
        s.post("ima03", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> g = group(s, r.ps("groupId"));
            if (g == null || !r.user.equals(g.get("owner"))) return "修改失败：只有群主可以修改群组";
            if (r.p("userIds") != null) {
                Set<String> ids = members(g);
                for (String id : r.ps("userIds").split(",")) {
                    if (!id.trim().equals(g.get("owner"))) ids.remove(id.trim());
                }
                g.put("members", String.join(",", ids));
            }
            if (r.p("groupName") != null) {
                String name = r.ps("groupName").trim();
                if (name.isEmpty() || name.contains(";")) return "修改失败：群组名称无效";
                g.put("name", name);
                g.put("desc", r.ps("groupDesc"));
            }
            return "ok";
        });
        s.post("ima04", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> g = group(s, r.ps("groupId"));
            if (g == null || !members(g).contains(r.user)) return "退出失败：群组不存在";
            if (r.user.equals(g.get("owner"))) return "退出失败：群主只能解散群组";
            Set<String> ids = members(g);
            ids.remove(r.user);
            g.put("members", String.join(",", ids));
            return "ok";
        });
        s.post("ima05", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> g = group(s, r.ps("groupId"));
            if (g == null || !r.user.equals(g.get("owner"))) return "解散失败：只有群主可以解散群组";
            s.data.t("chatgroups").rows.remove(g);
            return "ok";
        });

        // ---------------------------------------------------------------- chat files
        s.on("im/filepost.jsp", r -> {
            if (r.user == null) return "no-login";
            String name = r.header("fileName") == null ? "" : r.header("fileName");
            int dot = name.lastIndexOf('.');
            String fid = r.header("fileId") + (dot < 0 ? "" : name.substring(dot));
            Data.Table t = s.data.t("imfiles", "owner", "fid", "type", "data");
            synchronized (t) {
                t.rows.removeIf(f -> f.get("owner").equals(r.user) && f.get("fid").equals(fid));
                t.add("owner", r.user, "fid", fid, "type", String.valueOf(r.header("fileType")),
                        "data", Base64.getEncoder().encodeToString(r.body));
            }
            return "ok";
        });
        s.on("im/getfile.jsp", r -> imFile(s, r, false));
        s.on("im/getthumbimg.jsp", r -> imFile(s, r, true));
        s.list("im_term", r -> {
            List<String[]> rows = new ArrayList<>();
            for (Map<String, String> t : s.data.t("imterms").rows) rows.add(new String[]{t.get("text"), t.get("value")});
            return rows;
        });

        // ---------------------------------------------------------------- users
        // "name,dept,sex,online,loginId,icon" per user with a WebSocket connected, the asking user
        // first (the list shows no chat button on its first row)
        s.on("fetch/onlineuser.jsp", r -> {
            r.charset = "GBK";
            StringBuilder sb = new StringBuilder();
            if (r.user == null) return "";
            List<Map<String, String>> users = new ArrayList<>(s.data.t("users").rows);
            users.sort((a, b) -> Boolean.compare(!a.get("id").equals(r.user), !b.get("id").equals(r.user)));
            for (Map<String, String> u : users) {
                if (!s.isOnline(u.get("id"))) continue;
                Map<String, String> d = s.data.t("depts").first("id", u.get("dept"));
                sb.append(u.get("name")).append(',').append(d == null ? "" : d.get("name")).append(',').append(u.get("sex"))
                        .append(",1,").append(u.get("id")).append(',').append(u.get("icon")).append('\n');
            }
            return sb.toString();
        });

        // ---------------------------------------------------------------- message centre, short messages
        s.list("2", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            String key = r.search("key");
            List<Map<String, String>> mine = s.data.t("sysmsgs").where("receiver", r.user);
            mine.sort((a, b) -> Long.compare(stamp(b), stamp(a)));
            for (Map<String, String> m : mine) {
                if (key != null && !m.get("title").contains(key) && !m.get("content").contains(key)) continue;
                Map<String, String> u = s.user(m.get("sender"));
                rows.add(new String[]{m.get("title"), m.get("content"), m.get("time"), u == null ? "1" : u.get("sex"),
                        u == null ? "" : online(s, u.get("id")), m.get("sender"), m.get("read"), m.get("guid"),
                        u == null ? "50" : u.get("icon"), m.get("type"), m.get("target"), String.valueOf(stamp(m))});
            }
            return r.page(rows);
        });
        s.on("fetch/msgaction.jsp", r -> {
            if (r.user == null) return "no-login";
            Data.Table t = s.data.t("sysmsgs");
            Map<String, String> m = null;
            for (Map<String, String> row : t.where("guid", r.ps("guid"))) {
                if (row.get("receiver").equals(r.user)) m = row;
            }
            if (m == null) return "操作失败：消息不存在";
            if ("1".equals(r.p("del"))) t.rows.remove(m);
            else if ("1".equals(r.p("mark"))) m.put("read", "1");
            return "ok";
        });
        s.post("32", r -> {
            if (r.user == null) return "no-login";
            for (Map<String, String> m : s.data.t("sysmsgs").where("receiver", r.user)) m.put("read", "1");
            return "ok";
        });
        s.on("fetch/postshutmsg.jsp", r -> {
            if (r.user == null) return "no-login";
            String receiver = r.ps("receiver");
            String content = r.ps("content").trim();
            if (s.user(receiver) == null) return "发送失败：接收人不存在";
            if (content.isEmpty()) return "发送失败：内容不能为空";
            Data.Table t = s.data.t("sysmsgs");
            String name = s.user(r.user).get("name");
            t.add("guid", "m" + t.nextId("guid"), "receiver", receiver, "sender", r.user, "title", name, "content", content,
                    "time", now(), "stamp", String.valueOf(System.currentTimeMillis()), "read", "0", "type", "0", "target", "");
            s.alert(receiver, null, "短消息", name + "：" + content);
            return "ok";
        });

        // ---------------------------------------------------------------- notices (idx 3) and news (idx 4)
        s.list("3", r -> notices(s, r, "3"));
        s.list("4", r -> notices(s, r, "4"));
        s.post("31", r -> {
            if (r.user == null) return "no-login";
            for (Map<String, String> n : s.data.t("notices").where("kind", "3")) markRead(n, r.user);
            return "ok";
        });
        s.post("30", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> n = s.data.t("notices").first("guid", r.ps("guid"));
            if (n == null || !"1".equals(n.get("reply"))) return "回复失败：该信息不能回复";
            if (r.ps("desc").trim().isEmpty()) return "回复失败：内容不能为空";
            String reply = s.user(r.user).get("name") + " " + now();
            s.data.t("noticereplies", "guid", "user", "text", "time").add("guid", n.get("guid"), "user", r.user, "text", r.ps("desc"), "time", now());
            return reply;
        });
        s.on("fetch/showinfo.jsp", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> n = s.data.t("notices").first("guid", r.ps("guid"));
            if (n == null) return "<html><body>信息不存在</body></html>";
            markRead(n, r.user);
            Map<String, String> p = s.user(n.get("publisher"));
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h3>")
                    .append(OaServer.escape(n.get("title"))).append("</h3><p>").append(p == null ? "" : OaServer.escape(p.get("name")))
                    .append(' ').append(n.get("time")).append("</p><div>").append(OaServer.escape(n.get("content"))).append("</div><div id=\"replies\">");
            for (Map<String, String> reply : s.data.t("noticereplies", "guid", "user", "text", "time").where("guid", n.get("guid"))) {
                Map<String, String> u = s.user(reply.get("user"));
                sb.append("<p>").append(u == null ? "" : OaServer.escape(u.get("name"))).append(' ').append(reply.get("time"))
                        .append("：").append(OaServer.escape(reply.get("text"))).append("</p>");
            }
            return sb.append("</div></body></html>").toString();
        });
    }

    // ---------------------------------------------------------------- badge counts

    /** Field 0 of the badge counts: unread messages of the message centre. */
    static int unreadMessages(OaServer s, String user) {
        int n = 0;
        for (Map<String, String> m : s.data.t("sysmsgs").where("receiver", user)) {
            if ("0".equals(m.get("read"))) n++;
        }
        return n;
    }

    /** Field 2 of the badge counts: notices (idx 3) the user has not read. */
    static int unreadNotices(OaServer s, String user) {
        int n = 0;
        for (Map<String, String> notice : s.data.t("notices").where("kind", "3")) {
            if (!readers(notice).contains(user)) n++;
        }
        return n;
    }

    // ---------------------------------------------------------------- chat relay

    private static void relay(OaServer s, String sender, String packet) {
        int semi = packet.indexOf(';');
        int body = packet.indexOf(";;");
        if (semi < 0 || body < semi) return;
        String head = packet.substring(0, semi);
        int comma = head.indexOf(',');
        if (head.length() < 2 || comma < 0) return;
        String type = head.substring(0, 2);
        String tag = head.substring(comma + 1);
        String[] fields = packet.substring(semi + 1, body).split(";", -1);
        if (fields.length < 3) return;
        String peer = fields[0];
        String time = fields[2];
        String content = packet.substring(body + 2);
        Map<String, String> me = s.user(sender);
        Map<String, String> g = null;
        List<String> recipients = new ArrayList<>();
        if (peer.startsWith("$")) {
            g = group(s, peer);
            if (g == null || !members(g).contains(sender)) return;
            recipients.addAll(members(g));
            recipients.remove(sender);
        } else {
            if (s.user(peer) == null || peer.equals(sender)) return;
            recipients.add(peer);
        }
        Data.Table msgs = s.data.t("chatmsgs", "id", "sender", "peer", "type", "tag", "time", "content", "canceled");
        if (tag.startsWith("-")) {
            revoke(s, sender, me, peer, g, tag.substring(1), recipients, msgs);
            return;
        }
        msgs.add("id", msgs.nextId("id"), "sender", sender, "peer", peer, "type", type, "tag", tag, "time", time, "content", content, "canceled", "0");
        // the conversation as the recipient sees it: the sender, or the group with its member count
        String conversation = g == null ? sender + ";" + me.get("name")
                : conversationOf(g) + ";" + sender + "," + me.get("name");
        String out = type + content.length() + "," + tag + ";" + conversation + ";" + time + ";;" + content;
        for (String user : recipients) {
            if (!s.push(user, "I" + out)) {
                s.data.t("chatoffline", "user", "sender", "tag", "packet").add("user", user, "sender", sender, "tag", tag, "packet", out);
            }
        }
    }

    private static void revoke(OaServer s, String sender, Map<String, String> me, String peer, Map<String, String> g,
                               String tag, List<String> recipients, Data.Table msgs) {
        Map<String, String> msg = null;
        for (Map<String, String> m : msgs.where("tag", tag)) {
            if (m.get("sender").equals(sender) && m.get("peer").equals(peer)) msg = m;
        }
        if (msg == null) return;
        msg.put("canceled", "1");
        String frame = "E4:" + (g == null ? sender : peer) + "," + sender + "," + me.get("name") + "," + tag + "," + now()
                + (g == null ? "" : ";;" + g.get("name") + "(" + members(g).size() + "),g" + g.get("gid"));
        Data.Table queue = s.data.t("chatoffline", "user", "sender", "tag", "packet");
        for (String user : recipients) {
            boolean queued = false;
            for (Map<String, String> q : queue.where("tag", tag)) {
                if (q.get("user").equals(user) && q.get("sender").equals(sender)) {
                    // not delivered yet: it is delivered as a revoked message
                    String p = q.get("packet");
                    int comma = p.indexOf(',');
                    q.put("packet", p.substring(0, comma + 1) + "-" + p.substring(comma + 1));
                    queued = true;
                }
            }
            if (!queued) s.push(user, frame);
        }
    }

    /** Sends the user's queued chat packets as one E0 frame when the user's WebSocket is connected. */
    private static void deliverOffline(OaServer s, String user) {
        Data.Table queue = s.data.t("chatoffline", "user", "sender", "tag", "packet");
        List<Map<String, String>> waiting;
        synchronized (queue) {
            waiting = queue.where("user", user);
        }
        if (waiting.isEmpty() || !s.isOnline(user)) return;
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> q : waiting) rows.add(new String[]{q.get("packet")});
        if (s.push(user, "E0:" + OaServer.xml(rows))) {
            synchronized (queue) {
                queue.rows.removeAll(waiting);
            }
        }
    }

    /** mtime: time of the user's newest unread message of the message centre; absent when none. */
    private static void mtime(OaServer s, Req r, String user) {
        Map<String, String> newest = null;
        for (Map<String, String> m : s.data.t("sysmsgs").where("receiver", user)) {
            if ("0".equals(m.get("read")) && (newest == null || stamp(m) > stamp(newest))) newest = m;
        }
        if (newest != null) r.reply("mtime", newest.get("time"));
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> group(OaServer s, String chatId) {
        return s.data.t("chatgroups").first("gid", chatId.startsWith("$") ? chatId.substring(1) : chatId);
    }

    private static Set<String> members(Map<String, String> g) {
        Set<String> ids = new LinkedHashSet<>(Arrays.asList(g.get("members").split(",")));
        ids.remove("");
        return ids;
    }

    private static String conversationOf(Map<String, String> g) {
        return "$" + g.get("gid") + "," + g.get("name") + "(" + members(g).size() + "),g" + g.get("gid");
    }

    private static String online(OaServer s, String user) {
        return s.isOnline(user) ? "1" : "x";
    }

    private static Object imFile(OaServer s, Req r, boolean thumbnail) throws Exception {
        if (r.user == null) return new byte[0];
        String uid = r.header("uid") == null ? "" : new String(Base64.getMimeDecoder().decode(r.header("uid").trim()), StandardCharsets.UTF_8);
        for (Map<String, String> f : s.data.t("imfiles", "owner", "fid", "type", "data").where("fid", String.valueOf(r.header("fid")))) {
            if (!f.get("owner").equals(uid)) continue;
            byte[] data = Base64.getDecoder().decode(f.get("data"));
            return thumbnail ? thumbnail(data) : data;
        }
        return new byte[0];
    }

    /** A JPEG at most 150 pixels wide, or the bytes themselves when they are no readable image. */
    private static byte[] thumbnail(byte[] data) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null || image.getWidth() <= 150) return data;
        int h = Math.max(1, image.getHeight() * 150 / image.getWidth());
        BufferedImage small = new BufferedImage(150, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(image, 0, 0, 150, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    private static List<String[]> notices(OaServer s, Req r, String kind) {
        List<String[]> rows = new ArrayList<>();
        if (r.user == null) return rows;
        String key = r.search("title", "key");
        List<Map<String, String>> list = s.data.t("notices").where("kind", kind);
        list.sort((a, b) -> b.get("time").compareTo(a.get("time")));
        for (Map<String, String> n : list) {
            if (key != null && !n.get("title").contains(key)) continue;
            Map<String, String> p = s.user(n.get("publisher"));
            rows.add(new String[]{p == null ? "" : p.get("name"), n.get("title"), n.get("time"), n.get("icon"), n.get("guid"),
                    n.get("reply"), readers(n).contains(r.user) ? "1" : "0"});
        }
        return r.page(rows);
    }

    private static Set<String> readers(Map<String, String> notice) {
        return new LinkedHashSet<>(Arrays.asList(notice.get("readers").split(",")));
    }

    private static void markRead(Map<String, String> notice, String user) {
        Set<String> readers = readers(notice);
        readers.remove("");
        readers.add(user);
        notice.put("readers", String.join(",", readers));
    }

    private static long stamp(Map<String, String> m) {
        String stamp = m.get("stamp");
        if (stamp != null && !stamp.isEmpty()) return Long.parseLong(stamp);
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(m.get("time")).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
