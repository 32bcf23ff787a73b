package oaserver;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Endpoints of the stand-in server for the web page host's pickers: users, departments, customers,
 * uploads, exchange files, configured lists.
 */
class WebArea {
    /** Separator of the posted field values of one pick kept in memory. */
    private static final String VALUE_SEP = "\u001f";

    static void register(OaServer s) {
        // one node per line "id,parentId,title,code,tag,iconId": departments (parents first), then users
        s.on("fetch/getcsvuser.jsp", r -> {
            r.reply("admin", "50");
            return depts(s, true) + users(s);
        });
        s.on("fetch/getcsvdept.jsp", r -> depts(s, false));
        // users of a type: p=<type>, p=m<type> when the page picks several; their departments come first
        s.on("fetch/getuserbytype.jsp", r -> {
            String p = r.ps("p");
            Map<String, String> type = s.data.t("web_usertypes").first("code", p.startsWith("m") ? p.substring(1) : p);
            if (type == null) return "";
            List<Map<String, String>> users = new ArrayList<>();
            Set<String> deptIds = new LinkedHashSet<>();
            for (String id : type.get("users").split(",")) {
                Map<String, String> u = s.user(id.trim());
                if (u == null) continue;
                users.add(u);
                for (String d = u.get("dept"); d != null && !"0".equals(d); ) {
                    deptIds.add(d);
                    Map<String, String> dept = s.data.t("depts").first("id", d);
                    d = dept == null ? null : dept.get("parent");
                }
            }
            StringBuilder sb = new StringBuilder();
            for (Map<String, String> d : s.data.t("depts").rows) {
                if (deptIds.contains(d.get("id"))) sb.append(deptLine(d, true));
            }
            for (Map<String, String> u : users) sb.append(userLine(s, u));
            return sb.toString();
        });

        // customer picker: 0:id 1:name 2:company 3:contact 4:consult time 5:city 6:stage 7:saler
        s.list("40.2", r -> {
            String key = r.search("key");
            List<String[]> rows = new ArrayList<>();
            for (Map<String, String> c : s.data.t("web_customers").rows) {
                if (key != null && !contains(key, c.get("name"), c.get("company"), c.get("contact"), c.get("city"))) continue;
                rows.add(new String[]{c.get("id"), c.get("name"), c.get("company"), c.get("contact"), c.get("time"),
                        c.get("city"), c.get("stage"), c.get("saler")});
            }
            return r.page(rows);
        });

        // uploads of the image and attachment pickers: the body is the picture; the reply is its id
        Map<String, byte[]> stored = new ConcurrentHashMap<>();
        s.on("fetch/filepost.jsp", r -> {
            if (r.user == null || r.body.length == 0) {
                r.status = 403;
                return "no-login";
            }
            Data.Table uploads = s.data.t("web_uploads");
            String id;
            synchronized (uploads) {
                id = uploads.nextId("id");
                uploads.add("id", id, "user", r.user, "tid", nz(r.header("tid")),
                        "type", nz(r.header("type")), "size", String.valueOf(r.body.length), "time", now());
            }
            stored.put("up" + id, r.body);
            // an uploaded picture is one of the user's files from then on (f01)
            boolean png = r.body.length > 3 && r.body[1] == 'P' && r.body[2] == 'N' && r.body[3] == 'G';
            s.data.t("web_exhfiles").add("guid", "up" + id, "idx", "0", "user", r.user, "name", "图片" + id + (png ? ".png" : ".jpg"),
                    "size", size(r.body.length), "date", now().substring(0, 10), "poster", s.user(r.user).get("name"));
            return id;
        });
        // the user's exchange files: 0:"guid,index" 1:name 2:size 3:date and poster 4:selected flag
        s.list("f01", r -> {
            if (r.user == null) return new ArrayList<String[]>();
            String key = r.search("key");
            List<String[]> rows = new ArrayList<>();
            List<Map<String, String>> files = s.data.t("web_exhfiles").where("user", r.user);
            for (int i = files.size() - 1; i >= 0; i--) {
                Map<String, String> f = files.get(i);
                if (key != null && !contains(key, f.get("name"))) continue;
                rows.add(new String[]{f.get("guid") + "," + f.get("idx"), f.get("name"), f.get("size"),
                        f.get("date") + " " + f.get("poster"), "0"});
            }
            return r.page(rows);
        });
        s.on("/dconsole/membermg/showfile.jsp", r -> {
            Map<String, String> file = null;
            for (Map<String, String> f : s.data.t("web_exhfiles").where("guid", r.ps("guid"))) {
                if (f.get("idx").equals(r.ps("index")) && f.get("user").equals(r.user)) file = f;
            }
            if (file == null) {
                r.status = r.user == null ? 403 : 404;
                return "";
            }
            byte[] bytes = stored.get(file.get("guid"));
            return bytes != null ? bytes : file.get("content").getBytes(StandardCharsets.UTF_8);
        });

        // configured lists: the definition by its key, its rows (picked ones first), the picks posted
        s.on("fetch/listdef.jsp", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> def = s.data.t("web_listdefs").first("key", r.ps("key"));
            return def == null ? "" : def.get("xml");
        });
        s.list("xsel", r -> {
            Map<String, String> def = s.data.t("web_listdefs").first("key", r.ps("def"));
            if (r.user == null || def == null) return new ArrayList<String[]>();
            Data.Table items = s.data.t(def.get("items"));
            String key = r.search("key");
            List<String[]> rows = new ArrayList<>();
            for (Map<String, String> item : items.rows) {
                String[] row = new String[items.cols.size()];
                for (int i = 0; i < row.length; i++) row[i] = item.get(items.cols.get(i));
                if (key == null || contains(key, row)) rows.add(row);
            }
            List<String[]> result = r.page(rows);
            if (r.p("guid") != null && r.ps("index").isEmpty()) {
                // picks of the record first: item columns with the posted values, then item id and "@sel"
                List<int[]> fields = postedFields(def.get("xml"));
                List<String[]> picked = new ArrayList<>();
                for (Map<String, String> pick : picksOf(s, def.get("key"), r.ps("guid"))) {
                    Map<String, String> item = items.first(items.cols.get(0), pick.get("item"));
                    if (item == null) continue;
                    String[] values = pick.get("vals").split(VALUE_SEP, -1);
                    int size = items.cols.size();
                    for (int[] f : fields) size = Math.max(size, f[0] + 1);
                    String[] row = new String[size + 2];
                    for (int i = 0; i < size; i++) row[i] = i < items.cols.size() ? item.get(items.cols.get(i)) : "";
                    for (int i = 0; i < fields.size() && i < values.length; i++) {
                        if (fields.get(i)[0] >= 0) row[fields.get(i)[0]] = values[i];
                    }
                    row[0] = pick.get("id");
                    row[size] = pick.get("item");
                    row[size + 1] = "@sel";
                    picked.add(row);
                }
                picked.addAll(result);
                result = picked;
            }
            return result;
        });
        s.post("nSel", r -> nSel(s, r));
    }

    /**
     * mpost nSel: def, sep (between records), fsep (between fields), guid (the record the picks
     * belong to), del (pick ids joined by ";"), mod (pick id + values), add (item id + values). The
     * values are those of the definition's posted fields in their order. All or nothing.
     */
    private static String nSel(OaServer s, Req r) throws Exception {
        if (r.user == null) return "no-login";
        Map<String, String> def = s.data.t("web_listdefs").first("key", r.ps("def"));
        if (def == null || r.ps("sep").isEmpty() || r.ps("fsep").isEmpty()) return "提交失败：参数错误";
        Data.Table items = s.data.t(def.get("items"));
        List<int[]> fields = postedFields(def.get("xml"));
        int maxIdx = maxNumIndex(def.get("xml"));
        String guid = r.ps("guid");
        List<Map<String, String>> picks = picksOf(s, def.get("key"), guid);

        List<String[]> adds = records(r.ps("add"), r.ps("sep"), r.ps("fsep"));
        List<String[]> mods = records(r.ps("mod"), r.ps("sep"), r.ps("fsep"));
        List<Map<String, String>> dels = new ArrayList<>();
        for (String id : r.ps("del").split(";")) {
            if (id.isEmpty()) continue;
            Map<String, String> pick = find(picks, id);
            if (pick == null) return "提交失败：明细已不存在";
            dels.add(pick);
        }
        for (String[] rec : adds) {
            Map<String, String> item = items.first(items.cols.get(0), rec[0]);
            if (item == null) return "提交失败：选择的项目不存在";
            String error = check(item, items, fields, maxIdx, rec);
            if (error != null) return error;
        }
        for (String[] rec : mods) {
            Map<String, String> pick = find(picks, rec[0]);
            if (pick == null) return "提交失败：明细已不存在";
            String error = check(items.first(items.cols.get(0), pick.get("item")), items, fields, maxIdx, rec);
            if (error != null) return error;
        }

        Data.Table table = s.data.t("web_picks");
        synchronized (table) {
            table.rows.removeAll(dels);
            for (String[] rec : mods) find(picks, rec[0]).put("vals", values(rec));
            for (String[] rec : adds) {
                table.add("id", "p" + table.nextId("id"), "def", def.get("key"), "guid", guid, "item", rec[0], "vals", values(rec));
            }
        }
        return "ok";
    }

    /** A record's integer fields must be whole numbers, and not above the item's column maxIdx. */
    private static String check(Map<String, String> item, Data.Table items, List<int[]> fields, int maxIdx, String[] rec) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i)[1] == 0) continue;
            String v = i + 1 < rec.length ? rec[i + 1] : "";
            if (!v.matches("\\d+")) return "提交失败：数量必须为整数";
            if (item != null && maxIdx >= 0 && maxIdx < items.cols.size()) {
                String max = item.get(items.cols.get(maxIdx));
                if (max.matches("\\d+") && Long.parseLong(v) > Long.parseLong(max)) {
                    return "提交失败：" + item.get(items.cols.get(1)) + "超出可选数量" + max;
                }
            }
        }
        return null;
    }

    private static List<String[]> records(String text, String sep, String fsep) {
        List<String[]> result = new ArrayList<>();
        if (text.isEmpty()) return result;
        for (String rec : text.split(Pattern.quote(sep))) result.add(rec.split(Pattern.quote(fsep), -1));
        return result;
    }

    private static String values(String[] rec) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < rec.length; i++) sb.append(i > 1 ? VALUE_SEP : "").append(rec[i]);
        return sb.toString();
    }

    private static Map<String, String> find(List<Map<String, String>> picks, String id) {
        for (Map<String, String> p : picks) if (p.get("id").equals(id)) return p;
        return null;
    }

    private static List<Map<String, String>> picksOf(OaServer s, String def, String guid) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> p : s.data.t("web_picks").rows) {
            if (p.get("def").equals(def) && p.get("guid").equals(guid)) result.add(p);
        }
        return result;
    }

    private static Element pick(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE && "Pick".equals(nl.item(i).getNodeName())) return (Element) nl.item(i);
        }
        return null;
    }

    /**
     * The fields the client posts, in order, as {dataIndex, 1 when integer}: Edit children that
     * are editable or posted; a Count child is an integer input in method 2.
     */
    private static List<int[]> postedFields(String xml) throws Exception {
        List<int[]> result = new ArrayList<>();
        Element pick = pick(xml);
        if (pick == null) return result;
        boolean count = "2".equals(pick.getAttribute("method"));
        NodeList edits = pick.getElementsByTagName("Edit");
        for (int e = 0; e < edits.getLength(); e++) {
            NodeList nl = edits.item(e).getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                Element f = (Element) nl.item(i);
                boolean isCount = count && "Count".equals(f.getNodeName());
                if (!isCount && !"true".equals(f.getAttribute("edit")) && !"true".equals(f.getAttribute("post"))) continue;
                int idx = f.getAttribute("dataIndex").matches("\\d+") ? Integer.parseInt(f.getAttribute("dataIndex")) : -1;
                result.add(new int[]{idx, isCount || "integer".equalsIgnoreCase(f.getAttribute("ftype")) ? 1 : 0});
            }
        }
        return result;
    }

    private static int maxNumIndex(String xml) throws Exception {
        Element pick = pick(xml);
        return pick != null && pick.getAttribute("maxNumIdx").matches("\\d+") ? Integer.parseInt(pick.getAttribute("maxNumIdx")) : -1;
    }

    private static boolean contains(String key, String... values) {
        for (String v : values) if (v != null && v.contains(key)) return true;
        return false;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static String size(int bytes) {
        return bytes < 1024 ? bytes + "B" : (bytes + 1023) / 1024 + "KB";
    }

    /** Department lines; with the user ids' form "d.." the parent of a user line is its department id. */
    static String depts(OaServer s, boolean withIcon) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> d : s.data.t("depts").rows) sb.append(deptLine(d, withIcon));
        return sb.toString();
    }

    private static String deptLine(Map<String, String> d, boolean withIcon) {
        return d.get("id") + ',' + d.get("parent") + ',' + d.get("name") + ',' + d.get("code") + (withIcon ? ",," : "") + '\n';
    }

    static String users(OaServer s) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> u : s.data.t("users").rows) sb.append(userLine(s, u));
        return sb.toString();
    }

    private static String userLine(OaServer s, Map<String, String> u) {
        return "u" + u.get("id") + ',' + u.get("dept") + ',' + u.get("name") + ',' + u.get("id") + ',' + u.get("sex")
                + (s.isOnline(u.get("id")) ? "1" : "x") + ',' + u.get("icon") + '\n';
    }
}
