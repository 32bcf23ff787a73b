/*
 * Serves the approval lists, process history, the new-process catalogue, common opinions, hand
 * signatures, next-handler lists, work communication and tasks, reading and changing the shared
 * tables through s.data. A process is a procins row with one proctasks row per step sent. A task
 * whose "handled" field is empty is waiting, and the to-do list, counts, the poll hook, trace,
 * nextHandlers and forceBack all rely on that test. Requests without a user get an empty list,
 * "no-login" or "1". forceBack closes the waiting tasks of other handlers, sets the instance
 * status to 3 (已退回 in STATUS) and hands the applicant a new step-0 task.
 */
package oaserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Endpoints of the stand-in server for processes, work communication and tasks: the approval lists
 * (loaddata idx 1, 1.1, 1.2), process history (30), the new-process page (processnewxml.jsp), common
 * opinions (sd, mpost opn), hand signatures (handsignpost.jsp, removepost.jsp), the next handlers
 * of a step (getcsvbytask.jsp), work communication (17, mpost 33) and tasks (t01, t02, t03).
 * Every list is computed for the user of the session from the tables procdefs, procsteps, procins,
 * proctasks, gtd, gtdcls, opinions, signs, tasks and taskexec.
 */
class ProcArea {
    static final String[] STATUS = {"审批中", "已通过", "未通过", "已退回"};

    static void register(OaServer s) {
        s.list("1", r -> r.user == null ? new ArrayList<>() : r.page(todo(s, r)));
        s.list("1.1", r -> r.user == null ? new ArrayList<>() : r.page(applied(s, r)));
        s.list("1.2", r -> r.user == null ? new ArrayList<>() : r.page(checked(s, r)));
        s.list("30", r -> r.user == null ? new ArrayList<>() : trace(s, r.ps("id")));
        s.on("fetch/processnewxml.jsp", r -> r.user == null ? new ArrayList<>() : newList(s));
        s.list("sd", r -> r.user == null ? new ArrayList<>() : opinions(s, r));
        s.post("opn", r -> opinion(s, r));
        s.on("fetch/handsignpost.jsp", r -> {
            if (r.user == null || r.body.length < 8 || r.body[1] != 'P' || r.body[2] != 'N' || r.body[3] != 'G') return "1";
            Data.Table signs = s.data.t("signs");
            String id = "hs" + signs.nextId("id");
            signs.add("id", id, "user", r.user, "png", Base64.getEncoder().encodeToString(r.body));
            return id;
        });
        s.on("fetch/removepost.jsp", r -> {
            if (r.user == null) return "no-login";
            String id = r.ps("id");
            String table = id.startsWith("$sign:") ? "signs" : id.startsWith("$voice:") ? "voices" : null;
            if (table != null) {
                Map<String, String> row = s.data.t(table, "id", "user").first("id", id.substring(id.indexOf(':') + 1));
                if (row != null && r.user.equals(row.get("user"))) s.data.t(table).rows.remove(row);
            }
            return "ok";
        });
        s.on("fetch/getcsvbytask.jsp", r -> r.user == null ? "no-login" : nextHandlers(s, r));
        s.list("17", r -> {
            if (r.user == null) return new ArrayList<>();
            List<String> cls = new ArrayList<>();
            for (Map<String, String> c : s.data.t("gtdcls").rows) cls.add(c.get("name"));
            List<String[]> rows = r.page(gtd(s, r, cls));
            return "1".equals(r.header("lx")) ? OaServer.xml(rows, "lx", String.join(",", cls)) : rows;
        });
        s.post("33", r -> forceBack(s, r));
        s.list("t01", r -> {
            if (r.user == null) return new ArrayList<>();
            List<String[]> rows = tasks(s, r, 0);
            r.reply("count", String.valueOf(rows.size()));
            return r.page(rows);
        });
        s.list("t02", r -> r.user == null ? new ArrayList<>() : r.page(tasks(s, r, 1)));
        s.list("t03", r -> r.user == null ? new ArrayList<>() : r.page(tasks(s, r, 2)));
        // the newest task waiting for the user: the client reloads its to-do list when it is new
        s.onPoll.add((r, user) -> {
            long max = -1;
            for (Map<String, String> t : s.data.t("proctasks").where("handler", user)) {
                if (t.get("handled").isEmpty()) max = Math.max(max, Long.parseLong(t.get("id")));
            }
            if (max > 0) r.reply("tid", String.valueOf(max));
        });
    }

    /** Badge counts of a user: {approvals waiting (msgcount field 1), tasks to receive (field 3)}. */
    static int[] counts(OaServer s, String user) {
        int todo = 0, receive = 0;
        for (Map<String, String> t : s.data.t("proctasks").where("handler", user)) {
            if (t.get("handled").isEmpty()) todo++;
        }
        for (Map<String, String> e : s.data.t("taskexec").where("user", user)) {
            if ("0".equals(e.get("state"))) receive++;
        }
        return new int[]{todo, receive};
    }

    // ---------------------------------------------------------------- approvals

    /** Tasks waiting for the user, newest first: the to-do list (idx 1). */
    private static List<String[]> todo(OaServer s, Req r) {
        List<Map<String, String>> tasks = new ArrayList<>();
        for (Map<String, String> t : s.data.t("proctasks").where("handler", r.user)) {
            if (t.get("handled").isEmpty()) tasks.add(t);
        }
        tasks.sort(Comparator.comparing((Map<String, String> t) -> Long.parseLong(t.get("id"))).reversed());
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> t : tasks) {
            Map<String, String> ins = ins(s, t.get("ins"));
            if (!matches(ins, r)) continue;
            String sender = t.get("sender");
            rows.add(new String[]{stepName(s, ins.get("wf"), t.get("step")), ins.get("content"), t.get("sent"),
                    def(s, ins.get("wf")).get("no"), name(s, sender), ins.get("id") + "," + t.get("id"), ins.get("title"),
                    sex(s, sender), online(s, sender), icon(s, sender)});
        }
        return rows;
    }

    /** The user's own processes, newest first (idx 1.1). */
    private static List<String[]> applied(OaServer s, Req r) {
        List<Map<String, String>> list = new ArrayList<>(s.data.t("procins").where("applicant", r.user));
        list.sort(Comparator.comparing((Map<String, String> i) -> i.get("start")).reversed());
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> ins : list) {
            if (!matches(ins, r)) continue;
            rows.add(new String[]{ins.get("title"), ins.get("content"), ins.get("start"), def(s, ins.get("wf")).get("no"),
                    ins.get("status"), ins.get("id")});
        }
        return rows;
    }

    /** Processes the user has handled a step of, by the latest time handled (idx 1.2). */
    private static List<String[]> checked(OaServer s, Req r) {
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> t : s.data.t("proctasks").where("handler", r.user)) {
            if (!"0".equals(t.get("step")) && !t.get("handled").isEmpty()) mine.add(t);
        }
        mine.sort(Comparator.comparing((Map<String, String> t) -> t.get("handled")).reversed());
        Set<String> seen = new LinkedHashSet<>();
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> t : mine) {
            Map<String, String> ins = ins(s, t.get("ins"));
            if (!seen.add(ins.get("id")) || !matches(ins, r)) continue;
            String applicant = ins.get("applicant");
            rows.add(new String[]{ins.get("title"), ins.get("content"), t.get("sent"), def(s, ins.get("wf")).get("no"),
                    ins.get("status"), ins.get("id"), name(s, applicant), sex(s, applicant), online(s, applicant),
                    icon(s, applicant)});
        }
        return rows;
    }

    /** The process filter wfid and the search text title (title or content). */
    private static boolean matches(Map<String, String> ins, Req r) {
        String wf = r.p("wfid");
        if (wf != null && !wf.isEmpty() && !wf.equals(ins.get("wf"))) return false;
        String key = r.search("title");
        return key == null || ins.get("title").contains(key) || ins.get("content").contains(key);
    }

    /**
     * History of a process (idx 30, id = instance id or "t" + task id): first its state now (the
     * step waiting and its handlers marked "@", or its end), then every step in order with its
     * sender and handler.
     */
    private static List<String[]> trace(OaServer s, String id) {
        List<String[]> rows = new ArrayList<>();
        if (id.startsWith("t")) {
            Map<String, String> task = s.data.t("proctasks").first("id", id.substring(1));
            if (task == null) return rows;
            id = task.get("ins");
        }
        Map<String, String> ins = ins(s, id);
        if (ins == null) return rows;
        List<Map<String, String>> tasks = s.data.t("proctasks").where("ins", id);
        tasks.sort(Comparator.comparing((Map<String, String> t) -> Long.parseLong(t.get("id"))));
        StringBuilder waiting = new StringBuilder();
        Map<String, String> first = null, last = null;
        for (Map<String, String> t : tasks) {
            if (!t.get("handled").isEmpty()) {
                last = t;
                continue;
            }
            if (first == null) first = t;
            waiting.append(waiting.length() == 0 ? "@" : "、").append(name(s, t.get("handler")));
        }
        if (first != null) {
            rows.add(new String[]{"当前：" + stepName(s, ins.get("wf"), first.get("step")), waiting.toString(), first.get("sent")});
        } else if (last != null) {
            rows.add(new String[]{"流程结束（" + STATUS[Integer.parseInt(ins.get("status"))] + "）", name(s, last.get("handler")),
                    last.get("handled")});
        } else {
            rows.add(new String[]{stepName(s, ins.get("wf"), "0"), name(s, ins.get("applicant")), ins.get("start")});
        }
        for (Map<String, String> t : tasks) {
            String step = stepName(s, ins.get("wf"), t.get("step"));
            if (!t.get("action").isEmpty() && !"0".equals(t.get("step"))) step += "：" + t.get("action");
            rows.add(new String[]{step, name(s, t.get("sender")), t.get("sent"), name(s, t.get("handler")),
                    t.get("handled").isEmpty() ? "未处理" : t.get("handled")});
        }
        return rows;
    }

    /** The processes a user may start, by category, at most 8 a row (processnewxml.jsp). */
    private static List<String[]> newList(OaServer s) {
        List<String[]> rows = new ArrayList<>();
        List<String> row = null;
        for (Map<String, String> d : s.data.t("procdefs").rows) {
            if (row == null || !row.get(0).equals(d.get("cat")) || row.size() > 8) {
                if (row != null) rows.add(row.toArray(new String[0]));
                row = new ArrayList<>();
                row.add(d.get("cat"));
            }
            row.add(d.get("name") + "," + d.get("temp") + "," + d.get("icon"));
        }
        if (row != null) rows.add(row.toArray(new String[0]));
        return rows;
    }

    /**
     * The next handlers of a step (getcsvbytask.jsp?task=&wfid=&to=): "multi,taskId,title", then the
     * departments (parents first) and the users who may handle step "to" of the process.
     */
    private static String nextHandlers(OaServer s, Req r) {
        Map<String, String> task = s.data.t("proctasks").first("id", r.ps("task"));
        if (task == null || !r.user.equals(task.get("handler")) || !task.get("handled").isEmpty()) return "0,0,发送\n";
        Map<String, String> ins = ins(s, task.get("ins"));
        String to = r.ps("to").isEmpty() ? String.valueOf(Integer.parseInt(task.get("step")) + 1) : r.ps("to");
        Map<String, String> step = step(s, ins.get("wf"), to);
        StringBuilder sb = new StringBuilder();
        sb.append(step == null ? "0" : step.get("multi")).append(',').append(task.get("id")).append(',')
                .append(step == null ? "发送" : step.get("name")).append('\n');
        if (step == null) return sb.toString();
        List<Map<String, String>> users = new ArrayList<>();
        Set<String> depts = new LinkedHashSet<>();
        for (String id : step.get("handlers").split(",")) {
            Map<String, String> u = s.user(id);
            if (u == null) continue;
            users.add(u);
            for (Map<String, String> d = s.data.t("depts").first("id", u.get("dept")); d != null; d = s.data.t("depts").first("id", d.get("parent"))) {
                depts.add(d.get("id"));
            }
        }
        for (Map<String, String> d : s.data.t("depts").rows) {
            if (depts.contains(d.get("id"))) {
                sb.append(d.get("id")).append(',').append(d.get("parent")).append(',').append(d.get("name")).append(',')
                        .append(d.get("code")).append(",,\n");
            }
        }
        for (Map<String, String> u : users) {
            sb.append('u').append(u.get("id")).append(',').append(u.get("dept")).append(',').append(u.get("name")).append(',')
                    .append(u.get("id")).append(',').append(u.get("sex")).append(online(s, u.get("id"))).append(',')
                    .append(u.get("icon")).append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- opinions

    /** Common opinions (idx sd[&p=process]): everyone's first (no id, not deletable), then the user's own. */
    private static List<String[]> opinions(OaServer s, Req r) {
        String proc = r.ps("p");
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> o : s.data.t("opinions").rows) {
            if (!o.get("proc").isEmpty() && !o.get("proc").equals(proc)) continue;
            if (o.get("user").isEmpty()) rows.add(new String[]{o.get("text")});
        }
        for (Map<String, String> o : s.data.t("opinions").where("user", r.user)) {
            if (!o.get("proc").isEmpty() && !o.get("proc").equals(proc)) continue;
            rows.add(new String[]{o.get("text"), o.get("id")});
        }
        return rows;
    }

    /** mpost opn: value (+ lc=1 and p = only for that process) adds an opinion, guid deletes one. */
    private static String opinion(OaServer s, Req r) {
        if (r.user == null) return "no-login";
        Data.Table opinions = s.data.t("opinions");
        if (r.p("guid") != null) {
            Map<String, String> o = opinions.first("id", r.ps("guid"));
            if (o == null || !r.user.equals(o.get("user"))) return "ERROR";
            opinions.rows.remove(o);
            return "ok";
        }
        String value = r.ps("value").trim();
        if (value.isEmpty()) return "ERROR";
        String proc = "1".equals(r.p("lc")) ? r.ps("p") : "";
        return opinions.add("id", opinions.nextId("id"), "user", r.user, "text", value, "proc", proc).get("id");
    }

    // ---------------------------------------------------------------- work communication

    /** Work communication sheets the user sent or takes part in, newest first (idx 17; tp = class index, key). */
    private static List<String[]> gtd(OaServer s, Req r, List<String> cls) {
        String cl = null;
        try {
            cl = cls.get(Integer.parseInt(r.ps("tp")));
        } catch (Exception e) {
        }
        String key = r.search("key");
        List<Map<String, String>> sheets = new ArrayList<>();
        for (Map<String, String> g : s.data.t("gtd").rows) {
            Map<String, String> ins = ins(s, g.get("ins"));
            boolean in = r.user.equals(ins.get("applicant"));
            for (Map<String, String> t : s.data.t("proctasks").where("ins", ins.get("id"))) {
                if (r.user.equals(t.get("handler"))) in = true;
            }
            if (!in || (cl != null && !cl.equals(g.get("cls")))) continue;
            if (key != null && !ins.get("title").contains(key) && !ins.get("content").contains(key)
                    && !name(s, ins.get("applicant")).contains(key)) continue;
            sheets.add(g);
        }
        sheets.sort(Comparator.comparing((Map<String, String> g) -> ins(s, g.get("ins")).get("start")).reversed());
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> g : sheets) {
            Map<String, String> ins = ins(s, g.get("ins"));
            String a = ins.get("applicant");
            rows.add(new String[]{name(s, a), ins.get("title"), ins.get("start"), g.get("guid"), sex(s, a) + online(s, a),
                    ins.get("status"), g.get("urgency"), icon(s, a), ins.get("id"), g.get("cls").isEmpty() ? "无" : g.get("cls")});
        }
        return rows;
    }

    /**
     * mpost 33 (强制返回): the applicant ends the steps not yet handled and gets the process back as
     * a new task; replies "ok,<instance>,<task>" for the approval page.
     */
    private static String forceBack(OaServer s, Req r) {
        if (r.user == null) return "no-login";
        Map<String, String> ins = ins(s, r.ps("id"));
        if (ins == null) return "流程不存在";
        if (!r.user.equals(ins.get("applicant"))) return "只有发起人可以强制返回";
        String now = now();
        boolean open = false;
        Data.Table tasks = s.data.t("proctasks");
        for (Map<String, String> t : tasks.where("ins", ins.get("id"))) {
            if (t.get("handled").isEmpty() && !r.user.equals(t.get("handler"))) {
                t.put("handled", now);
                t.put("action", "强制返回");
                open = true;
            }
        }
        if (!open) return "没有未完成的任务";
        ins.put("status", "3");
        Map<String, String> task = tasks.add("id", tasks.nextId("id"), "ins", ins.get("id"), "step", "0", "sender", r.user,
                "sent", now, "handler", r.user);
        return "ok," + ins.get("id") + "," + task.get("id");
    }

    // ---------------------------------------------------------------- tasks

    /** kind 0: tasks to receive (t01), 1: the user's tasks (t02), 2: tasks the user assigned (t03); search title. */
    private static List<String[]> tasks(OaServer s, Req r, int kind) {
        String key = r.search("title");
        List<Map<String, String>> list = new ArrayList<>(s.data.t("tasks").rows);
        list.sort(Comparator.comparing((Map<String, String> t) -> t.get("created")).reversed());
        List<String[]> rows = new ArrayList<>();
        for (Map<String, String> t : list) {
            if (key != null && !t.get("title").contains(key)) continue;
            String c = t.get("creator");
            if (kind == 2) {
                if (!r.user.equals(c)) continue;
                List<String> names = new ArrayList<>();
                for (Map<String, String> e : s.data.t("taskexec").where("task", t.get("guid"))) names.add(name(s, e.get("user")));
                rows.add(new String[]{t.get("guid"), t.get("title"), sex(s, c) + online(s, c), icon(s, c), t.get("created"),
                        String.join("、", names), t.get("details"), t.get("start"), t.get("end"), t.get("status")});
                continue;
            }
            for (Map<String, String> e : s.data.t("taskexec").where("task", t.get("guid"))) {
                if (!r.user.equals(e.get("user")) || "0".equals(e.get("state")) != (kind == 0)) continue;
                if (kind == 0) {
                    rows.add(new String[]{t.get("guid"), t.get("title"), sex(s, c) + online(s, c), icon(s, c), t.get("created"),
                            name(s, c), t.get("info"), t.get("details"), t.get("start"), t.get("end"), e.get("read")});
                } else {
                    rows.add(new String[]{t.get("guid"), t.get("title"), sex(s, c) + online(s, c), icon(s, c), t.get("created"),
                            "发布人：" + name(s, c), t.get("workflow"), t.get("node"), t.get("start"), t.get("end"), e.get("state")});
                }
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> ins(OaServer s, String id) {
        return s.data.t("procins").first("id", id);
    }

    private static Map<String, String> def(OaServer s, String wf) {
        return s.data.t("procdefs").first("id", wf);
    }

    private static Map<String, String> step(OaServer s, String wf, String no) {
        for (Map<String, String> st : s.data.t("procsteps").where("wf", wf)) {
            if (st.get("no").equals(no)) return st;
        }
        return null;
    }

    private static String stepName(OaServer s, String wf, String no) {
        Map<String, String> st = step(s, wf, no);
        return st != null ? st.get("name") : "0".equals(no) ? "提交申请" : "第" + no + "步";
    }

    private static String name(OaServer s, String user) {
        Map<String, String> u = s.user(user);
        return u == null ? user : u.get("name");
    }

    private static String sex(OaServer s, String user) {
        Map<String, String> u = s.user(user);
        return u == null ? "1" : u.get("sex");
    }

    private static String icon(OaServer s, String user) {
        Map<String, String> u = s.user(user);
        return u == null ? "0" : u.get("icon");
    }

    private static String online(OaServer s, String user) {
        return s.isOnline(user) ? "1" : "x";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
