/*
 * Registers attendance handlers on the server and answers them from its in-memory tables as rows
 * or plain text. A sign post resolves the user's shift, rechecks place, Wi-Fi and IP range, picks
 * a slot, and replaces any earlier sign of that slot on the same day. The daily, monthly and
 * yearly views then derive late, early and missing states from those stored times, together with
 * approved corrections, leaves and applications. Field signs are grouped per user and day across
 * the viewer's department tree, and the place search filters the mapplaces table, sorts it by
 * distance and cuts it to the requested count.
 */
package oaserver;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Endpoints of the stand-in server for attendance: sign in/out, field sign-in, records, calendar, leave and other applications.
 *
 * The day's rule comes from the user's shift (tables shifts, attendrules) and allowed places
 * (attendplaces, attendip); signs are kept as posted (attendsigns, fieldsigns) and every state
 * (late, early, missing, on leave...) is computed from them when asked. A sign slot is the
 * number of a sign in the day: 0 = first duty's sign-in, 1 = its sign-out, 2 = second duty's
 * sign-in... Also /amap/poi: the places of the map search that the AMap search stand-in asks.
 */
public class AttendArea {
    /** The server's clock (today and the time of a sign); tests may fix it. */
    public static Clock clock = Clock.systemDefaultZone();

    static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
    static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final double EARTH_RADIUS = 6378137.0;
    private static final String WEEK = "一二三四五六日";

    static void register(OaServer s) {
        s.list("50", r -> today(s, r));
        s.post("20", r -> sign(s, r));
        s.post("20.1", r -> {
            String failed = ipCheck(s, r, r.ps("n"));
            return failed == null ? "" : failed;
        });
        s.list("50.x", r -> r.user == null ? new ArrayList<String[]>() : myAttend(s, r));
        s.list("52", r -> leaves(s, r));
        s.list("53", r -> outRegistrations(s, r));
        s.list("54", r -> applications(s, r, "54", "加班", "小时"));
        s.list("55", r -> applications(s, r, "55", "外出时长", "小时"));
        s.list("56", r -> applications(s, r, "56", "出差", "天"));
        s.list("57", r -> fixSigns(s, r));
        s.list("58", r -> fieldRecords(s, r));
        s.list("58.1", r -> fieldSigns(s, r));
        s.post("21", r -> fieldSign(s, r));
        s.on("/amap/poi", r -> places(s, r));
    }

    // ---------------------------------------------------------------- dates

    static LocalDate today() {
        return LocalDate.now(clock);
    }

    /** A date cell: "yyyy-MM-dd", or "today", "today-N", "today+N" (days from the server's today). */
    static LocalDate day(String value) {
        String v = value.trim();
        if (!v.startsWith("today")) return LocalDate.parse(v);
        String n = v.substring(5).trim();
        return today().plusDays(n.isEmpty() ? 0 : Long.parseLong(n.startsWith("+") ? n.substring(1) : n));
    }

    /** A date cell with a time: "<date> HH:mm". */
    static LocalDateTime at(String value) {
        String v = value.trim();
        int space = v.lastIndexOf(' ');
        return LocalDateTime.of(day(v.substring(0, space)), LocalTime.parse(v.substring(space + 1)));
    }

    static String fmt(double value) {
        return String.format("%.1f", value);
    }

    static double num(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- shifts and signs

    static class Duty {
        String name, start, end, inWindow, outWindow;
    }

    static class Shift {
        String name, mode, workdays;
        final List<Duty> duties = new ArrayList<>();

        boolean works(LocalDate d) {
            return workdays.indexOf((char) ('0' + d.getDayOfWeek().getValue())) >= 0;
        }

        int slots() {
            return duties.size() * 2;
        }
    }

    /** The user's shift from attendrules and shifts, or null when the user has none. */
    static Shift shift(OaServer s, String user) {
        Map<String, String> rule = s.data.t("attendrules").first("user", user);
        if (rule == null) return null;
        Shift shift = null;
        for (Map<String, String> row : s.data.t("shifts").where("shift", rule.get("shift"))) {
            if (shift == null) {
                shift = new Shift();
                shift.name = row.get("name");
                shift.mode = row.get("mode");
                shift.workdays = row.get("workdays");
            }
            Duty duty = new Duty();
            duty.name = row.get("duty");
            duty.start = row.get("start");
            duty.end = row.get("end");
            duty.inWindow = row.get("inwin");
            duty.outWindow = row.get("outwin");
            shift.duties.add(duty);
        }
        return shift;
    }

    /** Sign times of the user's day by slot: the signs as posted and the approved clock-in corrections. */
    static Map<Integer, String> signs(OaServer s, String user, LocalDate d) {
        Map<Integer, String> signs = new HashMap<>();
        for (Map<String, String> row : s.data.t("attendsigns").where("user", user)) {
            if (day(row.get("date")).equals(d)) signs.put(Integer.parseInt(row.get("slot")), row.get("time"));
        }
        for (Map<String, String> row : s.data.t("fixsigns").where("user", user)) {
            if ("1".equals(row.get("status")) && day(row.get("day")).equals(d)) {
                signs.put(Integer.parseInt(row.get("slot")), row.get("time"));
            }
        }
        return signs;
    }

    /** 'O' in time, 'L' late, 'E' early, 'N' missing on a past day, ' ' not signed yet. */
    static char state(Shift shift, int slot, String time, LocalDate d) {
        if (time == null) return d.isBefore(today()) ? 'N' : ' ';
        Duty duty = shift.duties.get(slot / 2);
        if (slot % 2 == 0) return time.compareTo(duty.start) > 0 ? 'L' : 'O';
        return time.compareTo(duty.end) < 0 ? 'E' : 'O';
    }

    /** Minutes between two "HH:mm" times. */
    static long minutes(String from, String to) {
        return java.time.Duration.between(LocalTime.parse(from), LocalTime.parse(to)).toMinutes();
    }

    /** What covers the user's day: "H" approved leave, "C" approved trip, "G" approved out application, or null. */
    static String cover(OaServer s, String user, LocalDate d) {
        for (Map<String, String> row : s.data.t("leaves").where("user", user)) {
            if ("1".equals(row.get("status")) && covers(row, d)) return "H";
        }
        for (Map<String, String> row : s.data.t("attendapps").where("user", user)) {
            if (!"1".equals(row.get("status")) || !covers(row, d)) continue;
            if ("56".equals(row.get("idx"))) return "C";
            if ("55".equals(row.get("idx"))) return "G";
        }
        return null;
    }

    static boolean covers(Map<String, String> row, LocalDate d) {
        return !at(row.get("start")).toLocalDate().isAfter(d) && !at(row.get("end")).toLocalDate().isBefore(d);
    }

    // ---------------------------------------------------------------- daily sign (idx 50, mpost 20, 20.1)

    /** Row 0 the allowed places, row 1 today and the server time, then the duty rows of the shift's mode. */
    static String today(OaServer s, Req r) throws Exception {
        List<String[]> rows = new ArrayList<>();
        if (r.user == null) return OaServer.xml(rows);
        List<Map<String, String>> places = s.data.t("attendplaces").where("user", r.user);
        List<String> attrs = new ArrayList<>();
        if (places.isEmpty()) {
            rows.add(new String[]{"-1", "0", "0", "不限制签到地址"});
        } else {
            Map<String, String> first = places.get(0);
            List<String> row0 = new ArrayList<>();
            row0.add(first.get("radius"));
            row0.add(first.get("lat"));
            row0.add(first.get("lng"));
            row0.add(first.get("address"));
            if (!first.get("bssid").isEmpty()) {
                attrs.add("mac");
                attrs.add(md5(first.get("bssid")));
            }
            if (!first.get("ipcheck").isEmpty()) {
                attrs.add("v");
                attrs.add(first.get("ipcheck"));
            }
            for (Map<String, String> p : places.subList(1, places.size())) {
                row0.add(p.get("radius") + "," + p.get("lat") + "," + p.get("lng")
                        + (p.get("bssid").isEmpty() ? "" : "," + md5(p.get("bssid"))) + ";" + p.get("address")
                        + (p.get("ipcheck").isEmpty() ? "" : ";" + p.get("ipcheck")));
            }
            rows.add(row0.toArray(new String[0]));
        }
        LocalDate d = today();
        Shift shift = shift(s, r.user);
        rows.add(new String[]{String.format("%d年%02d月%02d日 周%s", d.getYear(), d.getMonthValue(), d.getDayOfMonth(),
                WEEK.charAt(d.getDayOfWeek().getValue() - 1)), shift == null ? "" : shift.name,
                LocalTime.now(clock).format(HMS)});
        if (shift != null && shift.works(d)) {
            Map<Integer, String> signs = signs(s, r.user, d);
            for (int k = 0; k < shift.duties.size(); k++) {
                Duty duty = shift.duties.get(k);
                String in = signs.getOrDefault(2 * k, "--");
                String out = signs.getOrDefault(2 * k + 1, "--");
                if ("single".equals(shift.mode)) {
                    rows.add(new String[]{duty.name + ":" + duty.start + "-" + duty.end, in + "," + out});
                } else if ("multi".equals(shift.mode)) {
                    rows.add(new String[]{duty.name + ":" + duty.start + "-" + duty.end,
                            in + "," + duty.inWindow + ";" + out + "," + duty.outWindow});
                } else {
                    rows.add(new String[]{"上班 " + duty.start, in});
                    rows.add(new String[]{"下班 " + duty.end, out});
                }
            }
        }
        return OaServer.xml(rows, attrs.toArray(new String[0]));
    }

    /** MD5 (upper-case hex) of a Wi-Fi BSSID upper-cased without ':', as the client hashes it. */
    static String md5(String bssid) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(bssid.replace(":", "").toUpperCase().getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /**
     * A sign of today at the server's time: the place is checked again (inside a place's radius,
     * or the Wi-Fi matched on the device, or the day unrestricted) with its IP check, then the
     * slot is the one whose time window holds the time (multi-duty shifts) or the first slot not
     * yet signed (the last one again when all are signed: a re-sign).
     */
    static String sign(OaServer s, Req r) throws Exception {
        if (r.user == null) return "no-login";
        Shift shift = shift(s, r.user);
        LocalDate d = today();
        if (shift == null || shift.duties.isEmpty() || !shift.works(d)) return "签到失败，今日无排班信息";
        String refused = checkPlace(s, r);
        if (refused != null) return "签到失败，" + refused;
        String time = LocalTime.now(clock).format(HM);
        Map<Integer, String> signs = signs(s, r.user, d);
        int slot = -1;
        if ("multi".equals(shift.mode)) {
            for (int i = 0; i < shift.slots() && slot < 0; i++) {
                Duty duty = shift.duties.get(i / 2);
                String[] window = (i % 2 == 0 ? duty.inWindow : duty.outWindow).split("-");
                if (time.compareTo(window[0]) >= 0 && time.compareTo(window[1]) <= 0) slot = i;
            }
            if (slot < 0) return "签到失败，当前时间不在考勤时限内";
        } else {
            for (int i = 0; i < shift.slots() && slot < 0; i++) {
                if (!signs.containsKey(i)) slot = i;
            }
            if (slot < 0) slot = shift.slots() - 1;
        }
        final int done = slot;
        Data.Table table = s.data.t("attendsigns");
        synchronized (table) {
            table.rows.removeIf(row -> row.get("user").equals(r.user) && day(row.get("date")).equals(d) && row.get("slot").equals(String.valueOf(done)));
        }
        table.add("user", r.user, "date", d.toString(), "slot", String.valueOf(slot), "time", time,
                "lat", r.ps("la"), "lng", r.ps("lo"), "mac", r.ps("mac"), "wifi", r.ps("wifi"));
        return "3".equals(r.p("ver")) ? slot + "#" + time : time;
    }

    /** Null when the user may sign from where the post says; else why not. */
    static String checkPlace(OaServer s, Req r) {
        List<Map<String, String>> places = s.data.t("attendplaces").where("user", r.user);
        for (Map<String, String> p : places) {
            if ("-1".equals(p.get("radius"))) return null;
        }
        if ("1".equals(r.p("wifi"))) {
            for (Map<String, String> p : places) {
                if (!p.get("bssid").isEmpty() && num(p.get("radius")) > 0) return ipCheck(s, r, p.get("ipcheck"));
            }
        }
        if (r.p("la") == null || r.p("lo") == null) return "未取得当前位置";
        double lat = num(r.ps("la")), lng = num(r.ps("lo"));
        Map<String, String> nearest = null;
        double nearestDistance = -1;
        for (Map<String, String> p : places) {
            double distance = distance(lng, lat, num(p.get("lng")), num(p.get("lat")));
            if (num(p.get("radius")) > 0 && distance <= num(p.get("radius"))) return ipCheck(s, r, p.get("ipcheck"));
            if (nearest == null || distance < nearestDistance) {
                nearest = p;
                nearestDistance = distance;
            }
        }
        if (nearest != null && num(nearest.get("radius")) == 0) return "当前考勤点禁用移动考勤";
        return "当前位置不在签到地址范围";
    }

    /** Null when the caller's address is inside the range of that IP rule (or there is no rule); else the message. */
    static String ipCheck(OaServer s, Req r, String index) {
        if (index == null || index.isEmpty()) return null;
        Map<String, String> rule = s.data.t("attendip").first("idx", index);
        if (rule == null) return "考勤IP验证规则不存在，请联系管理员";
        InetAddress caller = r.ex.getRemoteAddress().getAddress();
        return inRange(caller, rule.get("range")) ? null : "当前网络不在" + rule.get("name") + "范围内，不能签到";
    }

    /** Whether the address is inside the CIDR range "a.b.c.d/n". */
    static boolean inRange(InetAddress address, String cidr) {
        try {
            String[] parts = cidr.split("/");
            byte[] net = InetAddress.getByName(parts[0].trim()).getAddress();
            byte[] a = address.getAddress();
            if (net.length != a.length) return false;
            int bits = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : net.length * 8;
            for (int i = 0; i < bits; i++) {
                int mask = 0x80 >> (i % 8);
                if ((net[i / 8] & mask) != (a[i / 8] & mask)) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Metres between two points, as the client's UITools.getDistance computes it. */
    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double radLat1 = Math.toRadians(lat1), radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2, b = Math.toRadians(lng1) - Math.toRadians(lng2);
        return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2))) * EARTH_RADIUS;
    }

    // ---------------------------------------------------------------- my attendance (idx 50.x)

    /**
     * n absent: today with its month and year; n=1 the day only; n=2 the day and its month; n=3 the
     * day, its month and its year (y, m, d of the day).
     */
    static List<String[]> myAttend(OaServer s, Req r) {
        String n = r.ps("n");
        LocalDate d = today();
        if (!n.isEmpty()) {
            LocalDate month = LocalDate.of(Integer.parseInt(r.ps("y")), Integer.parseInt(r.ps("m")), 1);
            d = month.withDayOfMonth(Math.min(Integer.parseInt(r.ps("d")), month.lengthOfMonth()));
        }
        List<String[]> rows = new ArrayList<>();
        Shift shift = shift(s, r.user);
        rows.add(dayRow(s, r.user, shift, d));
        if (!"1".equals(n)) rows.add(monthRow(s, r.user, shift, d));
        if (n.isEmpty() || "3".equals(n)) rows.add(new String[]{yearRow(s, r.user, d.getYear())});
        return rows;
    }

    /** "title,time", sign-ins "label;t1,t2;red slots", sign-outs the same, badges "mark1,mark2", notes "a;b". */
    static String[] dayRow(OaServer s, String user, Shift shift, LocalDate d) {
        if (shift == null) return new String[]{"NONE,", "无", "无", ""};
        if (!shift.works(d)) return new String[]{"休息,", "无", "无", ""};
        StringBuilder time = new StringBuilder();
        for (Duty duty : shift.duties) time.append(time.length() > 0 ? " " : "").append(duty.start).append('-').append(duty.end);
        Map<Integer, String> signs = signs(s, user, d);
        String covered = cover(s, user, d);
        List<String> ins = new ArrayList<>(), outs = new ArrayList<>(), notes = new ArrayList<>();
        List<String> redIns = new ArrayList<>(), redOuts = new ArrayList<>();
        Set<Character> inStates = new HashSet<>(), outStates = new HashSet<>();
        for (int k = 0; k < shift.duties.size(); k++) {
            Duty duty = shift.duties.get(k);
            for (int slot = 2 * k; slot <= 2 * k + 1; slot++) {
                String t = signs.get(slot);
                char state = state(shift, slot, t, d);
                if (state == 'N' && covered != null) state = ' ';
                boolean in = slot % 2 == 0;
                (in ? ins : outs).add(t == null ? "--:--" : t);
                (in ? inStates : outStates).add(state);
                if (state == 'L' || state == 'E' || state == 'N') (in ? redIns : redOuts).add(String.valueOf(k));
                if (state == 'L') notes.add(duty.name + "迟到" + minutes(duty.start, t) + "分钟");
                if (state == 'E') notes.add(duty.name + "早退" + minutes(t, duty.end) + "分钟");
            }
        }
        for (Map<String, String> fix : s.data.t("fixsigns").where("user", user)) {
            if ("1".equals(fix.get("status")) && day(fix.get("day")).equals(d)) notes.add("补卡：" + slotName(fix.get("slot")) + " " + fix.get("time"));
        }
        if (covered != null) notes.add(covered.equals("H") ? "当天请假" : covered.equals("C") ? "当天出差" : "当天外出");
        int fieldSigns = 0;
        for (Map<String, String> f : s.data.t("fieldsigns").where("user", user)) {
            if (day(f.get("date")).equals(d)) fieldSigns++;
        }
        if (fieldSigns > 0) notes.add("外勤签到" + fieldSigns + "次");
        String mark1 = inStates.contains('L') ? "迟到" : inStates.contains('N') ? "缺卡" : null;
        String mark2 = outStates.contains('E') ? "早退" : outStates.contains('N') ? "缺卡" : null;
        String badges = mark2 == null ? (mark1 == null ? "" : mark1) : (mark1 == null ? "" : mark1) + "," + mark2;
        List<String> row = new ArrayList<>();
        row.add(shift.name + "," + time);
        row.add(signLine("上班签到", ins, redIns));
        row.add(signLine("下班签退", outs, redOuts));
        row.add(badges);
        if (!notes.isEmpty()) row.add(String.join(";", notes));
        return row.toArray(new String[0]);
    }

    static String slotName(String slot) {
        return Integer.parseInt(slot) % 2 == 0 ? "上班签到" : "下班签退";
    }

    /** "无" when no time is signed and none is missing. */
    static String signLine(String label, List<String> times, List<String> red) {
        boolean any = red.size() > 0;
        for (String t : times) any |= !t.equals("--:--");
        if (!any) return "无";
        return label + ";" + String.join(",", times) + (red.isEmpty() ? "" : ";" + String.join(",", red));
    }

    /** Summary "label,value;…" and calendar marks "day,left[,letters];…" of the day's month. */
    static String[] monthRow(OaServer s, String user, Shift shift, LocalDate d) {
        LocalDate first = d.withDayOfMonth(1);
        int due = 0, present = 0, rest = 0, late = 0, early = 0, missing = 0;
        StringBuilder marks = new StringBuilder();
        for (LocalDate day = first; day.getMonth() == first.getMonth(); day = day.plusDays(1)) {
            if (shift == null) continue;
            boolean work = shift.works(day);
            String letters = "";
            if (!work) {
                rest++;
            } else {
                due++;
                Map<Integer, String> signs = signs(s, user, day);
                if (!signs.isEmpty() && !day.isAfter(today())) present++;
                String covered = cover(s, user, day);
                if (covered != null) {
                    letters = covered;
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int slot = 0; slot < shift.slots(); slot++) {
                        char state = state(shift, slot, signs.get(slot), day);
                        if (state != ' ') sb.append(state);
                        if (state == 'L') late++;
                        if (state == 'E') early++;
                        if (state == 'N') missing++;
                    }
                    letters = sb.toString();
                }
            }
            if (marks.length() > 0) marks.append(';');
            marks.append(day.getDayOfMonth()).append(',').append(work ? "班" : "休");
            if (!letters.isEmpty()) marks.append(',').append(letters);
        }
        double leave = 0, overtime = 0;
        for (Map<String, String> row : s.data.t("leaves").where("user", user)) {
            if ("1".equals(row.get("status")) && sameMonth(at(row.get("start")).toLocalDate(), first)) leave += num(row.get("hours"));
        }
        for (Map<String, String> row : s.data.t("attendapps").where("user", user)) {
            if ("54".equals(row.get("idx")) && "1".equals(row.get("status")) && sameMonth(at(row.get("start")).toLocalDate(), first)) {
                overtime += num(row.get("amount"));
            }
        }
        String summary = "应出勤," + due + ";出勤," + present + ";休息,*" + rest + ";迟到," + late + ";早退," + early
                + ";缺卡," + missing + ";请假," + fmt(leave) + ";加班," + fmt(overtime);
        return new String[]{summary, marks.toString()};
    }

    static boolean sameMonth(LocalDate a, LocalDate b) {
        return a.getYear() == b.getYear() && a.getMonth() == b.getMonth();
    }

    /**
     * Leave balances "remaining/total" in hours: annual leave (年假) uses last year's quota first,
     * then this year's; time off in lieu (调休) is earned by approved overtime (加班).
     */
    static String yearRow(OaServer s, String user, int year) {
        Map<String, String> rule = s.data.t("attendrules").first("user", user);
        double last = rule == null ? 0 : num(rule.get("lastyear")), current = rule == null ? 0 : num(rule.get("thisyear"));
        double annual = 0, lieu = 0, earned = 0;
        for (Map<String, String> row : s.data.t("leaves").where("user", user)) {
            if (!"1".equals(row.get("status")) || at(row.get("start")).getYear() != year) continue;
            if ("年假".equals(row.get("kind"))) annual += num(row.get("hours"));
            if ("调休".equals(row.get("kind"))) lieu += num(row.get("hours"));
        }
        for (Map<String, String> row : s.data.t("attendapps").where("user", user)) {
            if ("54".equals(row.get("idx")) && "1".equals(row.get("status")) && at(row.get("start")).getYear() == year) earned += num(row.get("amount"));
        }
        double fromLast = Math.min(annual, last);
        return "历年年假," + fmt(last - fromLast) + "/" + fmt(last) + ";本年年假," + fmt(current - (annual - fromLast)) + "/" + fmt(current)
                + ";调休," + fmt(earned - lieu) + "/" + fmt(earned);
    }

    // ---------------------------------------------------------------- application lists (idx 52-57)

    static String mixed(OaServer s, Map<String, String> user) {
        return user.get("sex") + (s.isOnline(user.get("id")) ? "1" : "x");
    }

    static String deptName(OaServer s, Map<String, String> user) {
        Map<String, String> dept = s.data.t("depts").first("id", user.get("dept"));
        return dept == null ? "" : dept.get("name");
    }

    /** The user's rows of a table, newest application first. */
    static List<Map<String, String>> mine(OaServer s, String table, String user) {
        List<Map<String, String>> rows = new ArrayList<>(s.data.t(table).where("user", user));
        rows.sort(Comparator.comparing((Map<String, String> row) -> day(row.get("applied"))).thenComparing(row -> row.get("id")).reversed());
        return rows;
    }

    /** The rows holding the search key (posted as key) in any cell, as the client's page. */
    static List<String[]> page(Req r, List<String[]> rows) {
        String key = r.search("key");
        List<String[]> found = new ArrayList<>();
        for (String[] row : rows) {
            boolean match = key == null;
            for (int i = 0; i < row.length && !match; i++) match = row[i].contains(key);
            if (match) found.add(row);
        }
        return r.page(found);
    }

    static String period(String start, String end) {
        return at(start).format(DAY_TIME) + "至" + at(end).format(DAY_TIME);
    }

    /** Leave list; map qjlx = the leave types, posted qjlx = the index of the type to show. */
    static String leaves(OaServer s, Req r) {
        List<String> kinds = new ArrayList<>();
        for (Map<String, String> row : s.data.t("leavekinds").rows) kinds.add(row.get("kind"));
        List<String[]> rows = new ArrayList<>();
        if (r.user != null) {
            String kind = null;
            if (!r.ps("qjlx").isEmpty()) {
                int index = (int) num(r.ps("qjlx"));
                kind = index >= 0 && index < kinds.size() ? kinds.get(index) : "";
            }
            Map<String, String> u = s.user(r.user);
            for (Map<String, String> l : mine(s, "leaves", r.user)) {
                if (kind != null && !kind.equals(l.get("kind"))) continue;
                rows.add(new String[]{u.get("name"), l.get("reason"), day(l.get("applied")).toString(), mixed(s, u), l.get("id"),
                        l.get("status"), l.get("kind"), u.get("icon"), period(l.get("start"), l.get("end")), deptName(s, u), l.get("wf")});
            }
        }
        return OaServer.xml(page(r, rows), "qjlx", String.join(",", kinds));
    }

    static List<String[]> outRegistrations(OaServer s, Req r) {
        List<String[]> rows = new ArrayList<>();
        if (r.user == null) return rows;
        Map<String, String> u = s.user(r.user);
        for (Map<String, String> o : mine(s, "outregs", r.user)) {
            rows.add(new String[]{u.get("name"), o.get("text"), o.get("type"), mixed(s, u), o.get("id"), at(o.get("start")).format(DAY_TIME),
                    at(o.get("end")).format(DAY_TIME), o.get("from"), o.get("to"), u.get("icon"), o.get("content")});
        }
        return page(r, rows);
    }

    /** Overtime (54), out (55) and trip (56) applications; the duration cell starts with its label. */
    static List<String[]> applications(OaServer s, Req r, String idx, String label, String unit) {
        List<String[]> rows = new ArrayList<>();
        if (r.user == null) return rows;
        Map<String, String> u = s.user(r.user);
        for (Map<String, String> a : mine(s, "attendapps", r.user)) {
            if (!idx.equals(a.get("idx"))) continue;
            rows.add(new String[]{u.get("name"), a.get("reason"), day(a.get("applied")).toString(), mixed(s, u), a.get("id"), a.get("status"),
                    label + a.get("amount") + unit, u.get("icon"), period(a.get("start"), a.get("end")), a.get("number"), a.get("wf")});
        }
        return page(r, rows);
    }

    static List<String[]> fixSigns(OaServer s, Req r) {
        List<String[]> rows = new ArrayList<>();
        if (r.user == null) return rows;
        Map<String, String> u = s.user(r.user);
        for (Map<String, String> f : mine(s, "fixsigns", r.user)) {
            rows.add(new String[]{u.get("name"), f.get("reason"), day(f.get("applied")).toString(), mixed(s, u), f.get("id"), f.get("status"),
                    u.get("icon"), "补卡：" + day(f.get("day")) + " " + slotName(f.get("slot")) + " " + f.get("time"), f.get("wf")});
        }
        return page(r, rows);
    }

    // ---------------------------------------------------------------- field signs (mpost 21, idx 58, 58.1)

    static String fieldSign(OaServer s, Req r) {
        if (r.user == null) return "no-login";
        String addr = r.ps("addr").trim();
        if (addr.isEmpty()) return "提交失败：签到地址为空";
        try {
            Double.parseDouble(r.ps("la"));
            Double.parseDouble(r.ps("lo"));
        } catch (Exception e) {
            return "提交失败：位置无效";
        }
        Data.Table table = s.data.t("fieldsigns");
        table.add("id", "F" + table.nextId("id"), "user", r.user, "date", today().toString(), "time", LocalTime.now(clock).format(HM),
                "addr", addr, "lat", r.ps("la"), "lng", r.ps("lo"), "txt", r.ps("txt"));
        return "ok";
    }

    /** The viewer and the users of the viewer's department and its sub-departments. */
    static Set<String> visibleUsers(OaServer s, String viewer) {
        Set<String> depts = new HashSet<>();
        depts.add(s.user(viewer).get("dept"));
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Map<String, String> d : s.data.t("depts").rows) {
                if (depts.contains(d.get("parent")) && depts.add(d.get("id"))) grown = true;
            }
        }
        Set<String> users = new HashSet<>();
        users.add(viewer);
        for (Map<String, String> u : s.data.t("users").rows) {
            if (depts.contains(u.get("dept"))) users.add(u.get("id"));
        }
        return users;
    }

    /** Field signs of the visible users by "user_yyyyMMdd", each group in time order. */
    static Map<String, List<Map<String, String>>> fieldGroups(OaServer s, String viewer) {
        Set<String> users = visibleUsers(s, viewer);
        List<Map<String, String>> signs = new ArrayList<>();
        for (Map<String, String> f : s.data.t("fieldsigns").rows) {
            if (users.contains(f.get("user"))) signs.add(f);
        }
        signs.sort(Comparator.comparing((Map<String, String> f) -> day(f.get("date"))).thenComparing(f -> f.get("time")));
        Map<String, List<Map<String, String>>> groups = new LinkedHashMap<>();
        for (Map<String, String> f : signs) {
            String guid = f.get("user") + "_" + day(f.get("date")).toString().replace("-", "");
            groups.computeIfAbsent(guid, k -> new ArrayList<>()).add(f);
        }
        return groups;
    }

    /** One row per user and day, newest first, showing the day's last field sign. */
    static List<String[]> fieldRecords(OaServer s, Req r) {
        List<String[]> rows = new ArrayList<>();
        if (r.user == null) return rows;
        for (Map.Entry<String, List<Map<String, String>>> g : fieldGroups(s, r.user).entrySet()) {
            List<Map<String, String>> signs = g.getValue();
            Map<String, String> last = signs.get(signs.size() - 1);
            Map<String, String> u = s.user(last.get("user"));
            LocalDate d = day(last.get("date"));
            rows.add(0, new String[]{g.getKey(), d.toString(), u.get("name"), String.format("%02d-%02d %s", d.getMonthValue(), d.getDayOfMonth(), last.get("time")),
                    last.get("lat"), last.get("lng"), last.get("addr"), last.get("txt"), mixed(s, u), u.get("icon"), "外勤签到" + signs.size() + "次"});
        }
        return page(r, rows);
    }

    static List<String[]> fieldSigns(OaServer s, Req r) {
        List<String[]> rows = new ArrayList<>();
        if (r.user == null) return rows;
        List<Map<String, String>> signs = fieldGroups(s, r.user).get(r.ps("guid"));
        if (signs == null) return rows;
        for (Map<String, String> f : signs) {
            rows.add(new String[]{f.get("lat"), f.get("lng"), day(f.get("date")) + " " + f.get("time"), f.get("addr"), f.get("txt")});
        }
        return rows;
    }

    // ---------------------------------------------------------------- map search (/amap/poi)

    /**
     * Places of mapplaces holding the keyword in name or address, in the city (when given), within
     * the radius (metres, default 3000) of location "lng,lat" (when given), nearest first, at most
     * offset of them: one per line "name TAB address TAB city TAB district".
     */
    static String places(OaServer s, Req r) {
        String keyword = r.ps("keywords").trim(), city = r.ps("city").trim();
        double[] center = null;
        String[] location = r.ps("location").split(",");
        if (location.length == 2) center = new double[]{num(location[0]), num(location[1])};
        double radius = r.ps("radius").isEmpty() ? 3000 : num(r.ps("radius"));
        int offset = r.ps("offset").isEmpty() ? 20 : (int) num(r.ps("offset"));
        List<Map<String, String>> found = new ArrayList<>();
        Map<Map<String, String>, Double> distances = new IdentityHashMap<>();
        for (Map<String, String> p : s.data.t("mapplaces").rows) {
            if (!keyword.isEmpty() && !p.get("name").contains(keyword) && !p.get("address").contains(keyword)) continue;
            if (!city.isEmpty() && !p.get("city").contains(city)) continue;
            double distance = center == null ? 0 : distance(center[0], center[1], num(p.get("lng")), num(p.get("lat")));
            if (center != null && distance > radius) continue;
            distances.put(p, distance);
            found.add(p);
        }
        found.sort(Comparator.comparing(distances::get));
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> p : found.subList(0, Math.min(offset, found.size()))) {
            sb.append(p.get("name")).append('\t').append(p.get("address")).append('\t').append(p.get("city")).append('\t')
                    .append(p.get("district")).append('\n');
        }
        return sb.toString();
    }
}
