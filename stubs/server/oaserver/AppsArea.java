package oaserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the stand-in server for administrative, finance and HR applications, salary.
 */
class AppsArea {
    /**
     * Columns after the common ones, per list idx: digits are the fields f1-f4 of the applies
     * table, w its workflow tag. Common: 0 guid, 1 applicant, 2 mixed, 3 icon, 4 date, 5 state,
     * 6 subtitle; finance (61-64): 0 guid, 1 icon, 2 mixed, 3 applicant, 4 subtitle, 5 date,
     * 6 state, then the layout.
     */
    static final String[] LAYOUTS = {"81", "1234w", "82", "12w", "83", "12w", "84", "1234w", "85", "12w", "86", "1234w",
            "91", "w123", "92", "w1", "93", "w123", "94", "w123", "95", "w123", "96", "w12", "97", "w12", "98", "w123",
            "61", "12w3", "62", "12w3", "63", "12w3", "64", "12w3"};

    static void register(OaServer s) {
        for (int i = 0; i < LAYOUTS.length; i += 2) {
            final String idx = LAYOUTS[i], layout = LAYOUTS[i + 1];
            s.list(idx, r -> applies(s, r, idx, layout));
        }
        // payslips of the user, newest first; state 0 not yet published, 1 to confirm, 2 confirmed, 31 disputed
        s.list("14", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> u = s.user(r.user);
            List<Map<String, String>> slips = s.data.t("salaries").where("user", r.user);
            slips.sort(Comparator.comparing((Map<String, String> p) -> p.get("month")).reversed());
            List<String[]> rows = new ArrayList<>();
            for (Map<String, String> p : slips) {
                rows.add(new String[]{p.get("id"), p.get("title"), OfficeArea.deptName(s, u), p.get("amount"), p.get("state")});
            }
            return r.page(rows);
        });
    }

    /** The user's own applications of that list, newest first, searched by key in the shown texts. */
    static Object applies(OaServer s, Req r, String idx, String layout) {
        if (r.user == null) return "no-login";
        Map<String, String> u = s.user(r.user);
        String key = r.search("key");
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> a : s.data.t("applies").where("idx", idx)) {
            if (!r.user.equals(a.get("user"))) continue;
            boolean found = key == null || a.get("sub").contains(key);
            for (int f = 1; f <= 4 && !found; f++) found = a.get("f" + f).contains(key);
            if (found) list.add(a);
        }
        list.sort(Comparator.comparing((Map<String, String> a) -> a.get("date")).reversed());
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> a : list) {
            List<String> row = new ArrayList<>();
            String mixed = OfficeArea.mixed(s, u);
            if (idx.startsWith("6")) {
                java.util.Collections.addAll(row, a.get("id"), u.get("icon"), mixed, u.get("name"), a.get("sub"), a.get("date"), a.get("state"));
            } else {
                java.util.Collections.addAll(row, a.get("id"), u.get("name"), mixed, u.get("icon"), a.get("date"), a.get("state"), a.get("sub"));
            }
            for (char c : layout.toCharArray()) row.add(c == 'w' ? a.get("wf") : a.get("f" + c));
            rows.add(row.toArray(new String[0]));
        }
        return r.page(rows);
    }
}
