/*
 * Serves the schedule, work diary, address book and CRM list requests from the in-memory tables in
 * s.data, and register must run before any request arrives. When register runs, every "T+n" or
 * "T-n" value in the schedules, notes and notereplies rows becomes an absolute date counted from
 * that day. Each handler first checks r.user and returns "no-login" when no one is logged in. List
 * handlers build string-array rows and pass them through r.page. Schedule state codes come from
 * flag, which compares the entry with the current clock on every call; the calendar, the
 * new-schedule reply and the alert action all use it.
 */
package oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints of the stand-in server for schedule, work diary, address book and CRM lists.
 * Dates in the data file written "T+n HH:mm" / "T-n" are days from the server's start (today).
 */
class OfficeArea {
    static final String[] LEVELS = {"0", "一般", "8", "重要", "9", "紧急"};

    static void register(OaServer s) {
        for (String t : new String[]{"schedules", "notes", "notereplies"}) {
            for (Map<String, String> row : s.data.t(t).rows) {
                for (Map.Entry<String, String> e : row.entrySet()) e.setValue(relative(e.getValue()));
            }
        }

        // ---- schedule: the month's calendar, detail, new schedule and its actions
        s.list("sc01", r -> {
            if (r.user == null) return "no-login";
            Calendar month = Calendar.getInstance();
            if (!r.ps("y").isEmpty()) month.set(Integer.parseInt(r.ps("y")), Integer.parseInt(r.ps("m")) - 1, 1);
            return calendar(s, r.user, month, r.ps("p"));
        });
        s.list("sc02", r -> {
            if (r.user == null) return "no-login";
            List<String[]> rows = new ArrayList<>();
            Map<String, String> e = schedule(s, r.user, r.ps("guid"));
            if (e == null) return rows;
            rows.add(new String[]{e.get("title"), e.get("status"), e.get("start"), e.get("end").isEmpty() ? "无" : e.get("end"),
                    e.get("done"), e.get("desc"), text(LEVELS, e.get("level")), alertText(e.get("alert")),
                    e.get("trackers").isEmpty() ? "本人" : "本人及跟踪人", e.get("remark").isEmpty() ? "无" : e.get("remark")});
            StringBuilder users = new StringBuilder();
            for (String id : e.get("trackers").split(",")) {
                Map<String, String> u = s.user(id);
                if (u == null) continue;
                if (users.length() > 0) users.append(';');
                users.append(id).append(',').append(u.get("name")).append(',').append(u.get("icon")).append(',').append(mixed(s, u));
            }
            if (users.length() > 0) rows.add(new String[]{users.toString()});
            return rows;
        });
        s.post("13", r -> {
            if (r.user == null) return "no-login";
            String start = minutes(r.ps("startDate")), end = minutes(r.ps("endDate"));
            if (r.ps("title").trim().isEmpty() || parse(start) == null || (!end.isEmpty() && parse(end) == null)) return "保存失败";
            Data.Table t = s.data.t("schedules");
            Map<String, String> e = t.add("id", "S" + t.nextId("id"), "user", r.user, "title", r.ps("title").trim(),
                    "start", start, "end", end, "desc", r.ps("desc"), "level", r.ps("level").isEmpty() ? "0" : r.ps("level"),
                    "alert", r.ps("alert").isEmpty() ? "0" : r.ps("alert"), "status", "0", "trackers", r.ps("tUsers"));
            r.reply("status", flag(e));
            return e.get("id");
        });
        s.post("13a", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> e = schedule(s, r.user, r.ps("guid"));
            if (e == null) return "操作失败，日程不存在";
            String action = r.ps("actionType"), content = r.ps("content");
            if ("1".equals(action)) {
                e.put("remark", content);
            } else if ("8".equals(action) || "9".equals(action)) {
                if (!"0".equals(e.get("status"))) return "操作失败，日程已结束";
                e.put("status", action);
                e.put("done", parse(content) == null ? format(new Date()) : content);
            } else if ("90".equals(action)) {
                e.put("alert", content);
                return statusText(flag(e));
            } else if ("91".equals(action) || "92".equals(action)) {
                List<String> ids = new ArrayList<>();
                for (String id : e.get("trackers").split(",")) if (!id.isEmpty()) ids.add(id);
                for (String id : content.split(",")) {
                    if ("91".equals(action) && s.user(id) != null && !ids.contains(id)) ids.add(id);
                    if ("92".equals(action)) ids.remove(id);
                }
                e.put("trackers", String.join(",", ids));
            } else if ("99".equals(action)) {
                s.data.t("schedules").rows.remove(e);
            } else {
                return "未知操作";
            }
            return "ok";
        });

        // ---- work diary: list, detail with its comments, a comment
        s.list("10", r -> {
            if (r.user == null) return "no-login";
            String name = r.search("name");
            List<Map<String, String>> notes = new ArrayList<>(s.data.t("notes").rows);
            notes.sort(Comparator.comparing((Map<String, String> n) -> n.get("date")).thenComparing(n -> n.get("submitted")).reversed());
            List<String[]> rows = new ArrayList<>();
            for (Map<String, String> n : notes) {
                Map<String, String> u = s.user(n.get("user"));
                if (name != null && !u.get("name").contains(name)) continue;
                boolean replied = !s.data.t("notereplies").where("note", n.get("id")).isEmpty();
                rows.add(new String[]{u.get("name"), deptName(s, u), n.get("work"), noteDate(n.get("date")), u.get("sex"),
                        s.isOnline(u.get("id")) ? "1" : "x", "", replied ? "1" : "0", n.get("id"), n.get("submitted"), u.get("icon")});
            }
            return r.page(rows);
        });
        s.list("10.1", r -> {
            if (r.user == null) return "no-login";
            List<String[]> rows = new ArrayList<>();
            Map<String, String> n = s.data.t("notes").first("id", r.ps("guid"));
            if (n == null) return rows;
            r.reply("isCurrentUser", n.get("user").equals(r.user) ? "1" : "0");
            List<String> cells = new ArrayList<>();
            cells.add("工作内容:" + n.get("work"));
            if (!n.get("plan").isEmpty()) cells.add("工作计划:" + n.get("plan"));
            rows.add(cells.toArray(new String[0]));
            List<Map<String, String>> replies = s.data.t("notereplies").where("note", n.get("id"));
            replies.sort(Comparator.comparing((Map<String, String> p) -> p.get("time")).reversed());
            for (Map<String, String> p : replies) rows.add(reply(s, p));
            return rows;
        });
        s.on("fetch/noteaction.jsp", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> n = s.data.t("notes").first("id", r.ps("guid"));
            if (n == null || r.ps("idea").isEmpty()) return "批示失败";
            Data.Table t = s.data.t("notereplies");
            Map<String, String> p = t.add("id", "P" + t.nextId("id"), "note", n.get("id"), "user", r.user,
                    "time", format(new Date()), "text", r.ps("idea"));
            List<String[]> rows = new ArrayList<>();
            rows.add(reply(s, p));
            return rows;
        });

        // ---- address book (hie = department hierarchy code, name1 = name) and the user card of idx 42
        s.list("11", r -> {
            if (r.user == null) return "no-login";
            String hie = r.p("hie"), name = r.search("name1");
            List<Map<String, String>> users = new ArrayList<>(s.data.t("users").rows);
            users.sort(Comparator.comparing((Map<String, String> u) -> deptCode(s, u)).thenComparing(u -> u.get("id")));
            List<String[]> rows = new ArrayList<>();
            for (Map<String, String> u : users) {
                if (hie != null && !deptCode(s, u).startsWith(hie)) continue;
                if (name != null && !u.get("name").contains(name) && !u.get("id").contains(name)) continue;
                rows.add(new String[]{u.get("name"), u.get("title"), sex(u), deptName(s, u), or(u.get("mobile")),
                        u.get("email"), or(u.get("phone")), u.get("icon"), u.get("id")});
            }
            return r.page(rows);
        });
        s.list("42", r -> {
            if (r.user == null) return "no-login";
            List<String[]> rows = new ArrayList<>();
            if (r.p("uid") != null) {
                Map<String, String> u = s.user(r.p("uid"));
                if (u != null) rows.add(new String[]{u.get("title"), deptName(s, u), sex(u), or(u.get("mobile")),
                        u.get("email"), or(u.get("phone"))});
                return rows;
            }
            return crm(s, r, "contacts", "name,company,owner,job,mobile,phone");
        });

        // ---- CRM lists of the user: customers (filter type = stage), contacts, leads, opportunities, visits, quotations
        s.list("40.1", r -> crm(s, r, "customers", "name,owner,tel,remark,stage"));
        s.list("43", r -> crm(s, r, "clues", "name,number,date,owner,intent,follow"));
        s.list("44", r -> crm(s, r, "chances", "name,customer,amount,owner,date,stage"));
        s.list("45", r -> crm(s, r, "visits", "customer,kind,time,contact,phone,remark"));
        s.list("46", r -> crm(s, r, "offers", "title,kind,amount,owner,date,text"));
    }

    /** Rows of a CRM table owned by the user, newest first, as 0:id then the columns; search key, filter type (stage). */
    static Object crm(OaServer s, Req r, String table, String columns) {
        if (r.user == null) return "no-login";
        String key = r.search("key"), type = r.p("type");
        List<Map<String, String>> owned = s.data.t(table).where("owner", r.user);
        owned.sort(Comparator.comparing((Map<String, String> c) -> Long.parseLong(c.get("id").replaceAll("\\D", ""))).reversed());
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> c : owned) {
            if (type != null && !type.equals(c.get("stage"))) continue;
            List<String> row = new ArrayList<>();
            row.add(c.get("id"));
            boolean found = key == null;
            for (String col : columns.split(",")) {
                String v = "owner".equals(col) ? s.user(r.user).get("name") : c.get(col);
                if ("tel".equals(col) || "mobile".equals(col) || "phone".equals(col)) v = or(v);
                if (key != null && !"owner".equals(col) && v.contains(key)) found = true;
                row.add(v);
            }
            if (found) rows.add(row.toArray(new String[0]));
        }
        return r.page(rows);
    }

    // ---------------------------------------------------------------- schedule

    /** The user's schedule of that guid, or null. */
    static Map<String, String> schedule(OaServer s, String user, String guid) {
        Map<String, String> e = s.data.t("schedules").first("id", guid);
        return e != null && user.equals(e.get("user")) ? e : null;
    }

    /**
     * The weeks (Monday first) that the month's calendar shows: row 0 = day counts per month
     * "Y-M,d/n,...;..." (negative when a day has an entry being reminded), then one row per day
     * "Y-M-D" with cells "guid,date text;flag title" in start order. Filter p: 9 reminded, 1 open.
     */
    static List<String[]> calendar(OaServer s, String user, Calendar month, String p) {
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) day.add(Calendar.DATE, -1);
        Calendar last = (Calendar) month.clone();
        last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
        while (last.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) last.add(Calendar.DATE, 1);

        List<Map<String, String>> entries = new ArrayList<>();
        for (Map<String, String> e : s.data.t("schedules").where("user", user)) {
            String f = flag(e);
            if ("9".equals(p) && !"5".equals(f)) continue;
            if ("1".equals(p) && ("8".equals(f) || "9".equals(f))) continue;
            entries.add(e);
        }
        entries.sort(Comparator.comparing(e -> e.get("start")));
        Map<String, StringBuilder> counts = new LinkedHashMap<>();
        List<String[]> rows = new ArrayList<>();
        rows.add(null);
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
        for (; !day.after(last); day.add(Calendar.DATE, 1)) {
            String date = ymd.format(day.getTime());
            List<String> cells = new ArrayList<>();
            boolean alert = false;
            for (Map<String, String> e : entries) {
                String from = e.get("start").substring(0, 10), to = e.get("end").isEmpty() ? from : e.get("end").substring(0, 10);
                if (date.compareTo(from) < 0 || date.compareTo(to) > 0) continue;
                String f = flag(e);
                alert |= "5".equals(f);
                cells.add(e.get("id") + "," + dateText(e) + ";" + f + e.get("title"));
            }
            if (cells.isEmpty()) continue;
            String ym = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1);
            StringBuilder sb = counts.get(ym);
            if (sb == null) counts.put(ym, sb = new StringBuilder(ym));
            sb.append(',').append(day.get(Calendar.DAY_OF_MONTH)).append('/').append(alert ? -cells.size() : cells.size());
            cells.add(0, ym + "-" + day.get(Calendar.DAY_OF_MONTH));
            rows.add(cells.toArray(new String[0]));
        }
        rows.set(0, new String[]{String.join(";", counts.values())});
        return rows;
    }

    /** 8 cancelled, 9 done, 6 past, 5 being reminded (alert set, not past), 0 none. */
    static String flag(Map<String, String> e) {
        String status = e.get("status");
        if ("8".equals(status) || "9".equals(status)) return status;
        String now = format(new Date());
        if ((e.get("end").isEmpty() ? e.get("start") : e.get("end")).compareTo(now) < 0) return "6";
        if (!"0".equals(e.get("alert")) && !e.get("alert").isEmpty()) return "5";
        return "0";
    }

    static String statusText(String flag) {
        return text(new String[]{"8", "已取消", "9", "已完成", "6", "已过期", "5", "提醒中"}, flag);
    }

    /** Alert period index as AlertPeriod lists it: 1-23 hours, 24-53 days 1-30. */
    static String alertText(String index) {
        int i = Integer.parseInt(index.isEmpty() ? "0" : index);
        return i <= 0 ? "无" : i < 24 ? i + "小时" : (i - 23) + "天";
    }

    /** "2024年3月7日9:30 - 10:30", "... - 3月8日9:30" or the start only, as the calendar writes them. */
    static String dateText(Map<String, String> e) {
        String start = e.get("start"), end = e.get("end");
        String text = shortDate(start, true);
        if (end.isEmpty()) return text;
        if (end.startsWith(start.substring(0, 10))) return text + " - " + time(end);
        return text + " - " + shortDate(end, false);
    }

    private static String shortDate(String date, boolean year) {
        return (year ? Integer.parseInt(date.substring(0, 4)) + "年" : "") + Integer.parseInt(date.substring(5, 7)) + "月"
                + Integer.parseInt(date.substring(8, 10)) + "日" + time(date);
    }

    private static String time(String date) {
        String t = date.substring(11);
        return t.charAt(0) == '0' ? t.substring(1) : t;
    }

    /** "yyyy-MM-dd HH:mm:00" (and "yyyy-MM-dd HH:mm") to "yyyy-MM-dd HH:mm". */
    static String minutes(String date) {
        return date.length() > 16 ? date.substring(0, 16) : date;
    }

    static Date parse(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            f.setLenient(false);
            return date.length() == 16 ? f.parse(date) : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
    }

    /** "T+n HH:mm", "T-n" (days from today) to "yyyy-MM-dd HH:mm", "yyyy-MM-dd"; other values unchanged. */
    static String relative(String v) {
        if (!v.matches("T[+-]\\d+.*")) return v;
        int space = v.indexOf(' ');
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, Integer.parseInt(v.substring(2, space < 0 ? v.length() : space)) * (v.charAt(1) == '-' ? -1 : 1));
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + (space < 0 ? "" : v.substring(space));
    }

    // ---------------------------------------------------------------- diary

    static String[] reply(OaServer s, Map<String, String> p) {
        Map<String, String> u = s.user(p.get("user"));
        return new String[]{u.get("name"), deptName(s, u), p.get("time"), p.get("text"), u.get("title"), u.get("sex"),
                s.isOnline(u.get("id")) ? "1" : "x", u.get("icon")};
    }

    /** "2018-02-01 (星期四)" */
    static String noteDate(String date) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            return date + " (" + new SimpleDateFormat("EEEE", java.util.Locale.CHINA).format(d) + ")";
        } catch (Exception e) {
            return date;
        }
    }

    // ---------------------------------------------------------------- users

    static String text(String[] pairs, String code) {
        for (int i = 0; i + 1 < pairs.length; i += 2) if (pairs[i].equals(code)) return pairs[i + 1];
        return "";
    }

    static String or(String v) {
        return v == null || v.isEmpty() ? "无" : v;
    }

    static String sex(Map<String, String> u) {
        return "2".equals(u.get("sex")) ? "女" : "男";
    }

    /** Sex and online state as one string ("1x", "21"), as the user icons take them. */
    static String mixed(OaServer s, Map<String, String> u) {
        return u.get("sex") + (s.isOnline(u.get("id")) ? "1" : "x");
    }

    static String deptName(OaServer s, Map<String, String> u) {
        Map<String, String> d = s.data.t("depts").first("id", u.get("dept"));
        return d == null ? "" : d.get("name");
    }

    static String deptCode(OaServer s, Map<String, String> u) {
        Map<String, String> d = s.data.t("depts").first("id", u.get("dept"));
        return d == null ? "" : d.get("code");
    }
}
