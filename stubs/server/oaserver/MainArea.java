package oaserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the stand-in server for the main page: item definitions, badge counts.
 */
class MainArea {
    static void register(OaServer s) {
        // badge counts "n0,n1,n2,n3": system messages, waiting approvals, notices, tasks to receive
        s.msgCount = user -> {
            int[] proc = ProcArea.counts(s, user);
            return ChatArea.unreadMessages(s, user) + "," + proc[0] + "," + ChatArea.unreadNotices(s, user) + "," + proc[1];
        };
        // row 0: item definitions "classId,value,name,iconSuffix,address" and class names
        // "classId,className"; row 1: ids of built-in items to hide
        s.on("fetch/iteminfoxml.jsp", r -> {
            List<String[]> rows = new ArrayList<>();
            List<String> defs = new ArrayList<>();
            for (Map<String, String> item : s.data.t("items").rows) {
                defs.add(item.get("value").isEmpty() ? item.get("class") + "," + item.get("name")
                        : String.join(",", item.get("class"), item.get("value"), item.get("name"), item.get("icon"), item.get("address")));
            }
            if (defs.isEmpty()) return rows;
            rows.add(defs.toArray(new String[0]));
            List<String> hidden = new ArrayList<>();
            for (Map<String, String> h : s.data.t("hiddenitems").rows) hidden.add(h.get("id"));
            if (!hidden.isEmpty()) rows.add(hidden.toArray(new String[0]));
            return rows;
        });
        // the item definitions' revision: it changes whenever the definitions do
        s.onLogin.add((r, user) -> {
            if (!s.data.t("items").rows.isEmpty()) {
                r.reply("item", String.valueOf((s.data.t("items").rows.toString() + s.data.t("hiddenitems").rows).hashCode()));
            }
        });
    }
}
