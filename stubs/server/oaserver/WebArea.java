package oaserver;

import java.util.Map;

/**
 * Endpoints of the stand-in server for the web page host's pickers: users, departments, customers,
 * uploads, configured lists.
 */
class WebArea {
    static void register(OaServer s) {
        // one node per line "id,parentId,title,code,tag,iconId": departments (parents first), then users
        s.on("fetch/getcsvuser.jsp", r -> {
            r.reply("admin", "50");
            return depts(s, true) + users(s);
        });
        s.on("fetch/getcsvdept.jsp", r -> depts(s, false));
    }

    /** Department lines; with the user ids' form "d.." the parent of a user line is its department id. */
    static String depts(OaServer s, boolean withIcon) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> d : s.data.t("depts").rows) {
            sb.append(d.get("id")).append(',').append(d.get("parent")).append(',').append(d.get("name"))
                    .append(',').append(d.get("code")).append(withIcon ? ",," : "").append('\n');
        }
        return sb.toString();
    }

    static String users(OaServer s) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> u : s.data.t("users").rows) {
            sb.append('u').append(u.get("id")).append(',').append(u.get("dept")).append(',').append(u.get("name"))
                    .append(',').append(u.get("id")).append(',').append(u.get("sex")).append(s.isOnline(u.get("id")) ? "1" : "x")
                    .append(',').append(u.get("icon")).append('\n');
        }
        return sb.toString();
    }
}
