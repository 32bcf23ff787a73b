package oaserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Endpoints of the stand-in server for assets, asset pickers and the document repository.
 * Tables (stubs/oa-data.txt): asset_rights, asset_catalog, asset_kinds (inventory ledger),
 * assets (fixed assets), asset_photos, asset_instock, asset_apps (purchase/receive/transfer/
 * repair/scrap applications), asset_receives (assets handed out), asset_form_items (picker
 * choices of a web form), repo_nodes, repo_docs, repo_files. Files named in the tables lie under
 * stubs/; uploaded photos are kept in memory.
 */
class AssetsArea {
    /** Right bits: 4 modify photos and codes, 8 add ledger entries, 256 receive, return and repair. */
    static final int RIGHT_ADMIN = 256;

    static void register(OaServer s) {
        Map<String, byte[]> uploads = new ConcurrentHashMap<>();

        // ---------------------------------------------------------------- ledger and records
        s.list("a01", r -> {
            if (r.user == null) return new ArrayList<String[]>();
            if (r.header("permit") != null) r.reply("rightbit", String.valueOf(rights(s, r.user)));
            List<String[]> rows = new ArrayList<>();
            for (Map<String, String> k : kinds(s, r.ps("kcguid").isEmpty() ? null : r.ps("kcguid"), null, r.ps("guid"), r.p("key"))) {
                String stock = k.get("stock");
                // an empty stock is shown red: the client colours a leading "-" and strips it
                if (num(stock) <= 0) stock = "-" + stock;
                rows.add(new String[]{k.get("type"), k.get("guid"), k.get("name"), stock, catalogName(s, k.get("catalog")), k.get("model")});
            }
            return r.ps("kcguid").isEmpty() ? r.page(rows) : rows;
        });
        s.list("a02", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            for (Map<String, String> a : s.data.t("assets").where("kind", r.ps("guid"))) {
                // the code goes with its label, which the detail screen keeps when the code is edited
                String code = "编号：" + (a.get("code").isEmpty() ? "无" : a.get("code"));
                rows.add(new String[]{a.get("guid"), code, a.get("status"), a.get("model"), a.get("amount"),
                        a.get("owner"), a.get("location"), a.get("desc"), photoIds(s, a.get("guid"))});
            }
            return r.page(rows);
        });
        s.list("a03", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            for (Map<String, String> i : s.data.t("asset_instock").where("kind", r.ps("guid"))) {
                double price = Double.parseDouble(i.get("price"));
                rows.add(new String[]{i.get("title"), i.get("time"), i.get("supplier"), i.get("price") + "元 × " + i.get("qty"),
                        String.format("%.2f元", price * num(i.get("qty"))), i.get("location"), i.get("memo"),
                        icon(s, i.get("user")), mixed(s, i.get("user"))});
            }
            return r.page(rows);
        });
        s.list("a04", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            for (Map<String, String> a : apps(s, "r", null, r.p("key"))) {
                if (!a.get("item").equals(r.ps("guid"))) continue;
                StringBuilder codes = new StringBuilder();
                String returned = "";
                for (Map<String, String> v : s.data.t("asset_receives").where("app", a.get("guid"))) {
                    Map<String, String> asset = s.data.t("assets").first("guid", v.get("asset"));
                    if (codes.length() > 0) codes.append(",");
                    codes.append(asset == null ? "" : asset.get("code"));
                    returned = v.get("returned");
                }
                if (codes.length() == 0) codes.append("2".equals(a.get("state")) ? "已领用" : "未领用");
                rows.add(new String[]{a.get("guid"), userName(s, a.get("user")), deptName(s, a.get("user")), codes.toString(),
                        a.get("time"), a.get("qty"), a.get("return_date"), returned, icon(s, a.get("user")), mixed(s, a.get("user"))});
            }
            return r.page(rows);
        });
        s.list("a05", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            for (Map<String, String> a : apps(s, "t", null, r.p("key"))) {
                if (!a.get("item").equals(r.ps("guid"))) continue;
                Map<String, String> asset = s.data.t("assets").first("guid", a.get("asset"));
                rows.add(new String[]{a.get("guid"), userName(s, a.get("user")), a.get("qty"), checkText(a.get("status")),
                        asset == null ? "" : asset.get("code"), asset == null ? "" : asset.get("model"),
                        a.get("from_place"), a.get("to_place"), icon(s, a.get("user")), mixed(s, a.get("user"))});
            }
            return r.page(rows);
        });
        s.list("a06", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            for (Map<String, String> a : apps(s, "m", null, r.p("key"))) {
                if (!a.get("item").equals(r.ps("guid"))) continue;
                Map<String, String> asset = s.data.t("assets").first("guid", a.get("asset"));
                Map<String, String> kind = s.data.t("asset_kinds").first("guid", a.get("item"));
                rows.add(new String[]{a.get("guid"), catalogName(s, kind.get("catalog")), deptName(s, a.get("user")), a.get("content"),
                        asset == null ? "" : asset.get("code"), asset == null ? "" : asset.get("model"), a.get("time"), a.get("done"),
                        a.get("cost"), icon(s, a.get("user")), mixed(s, a.get("user"))});
            }
            return r.page(rows);
        });
        s.on("/innet/assets/qrimage.jsp", r -> {
            Map<String, String> asset = s.data.t("assets").first("guid", r.ps("guid"));
            if (r.user == null || asset == null) {
                r.status = 404;
                return "";
            }
            return label(asset.get("code"), asset.get("guid"));
        });

        // ---------------------------------------------------------------- applications
        s.list("a07", r -> appRows(s, r, "p"));
        s.list("a08", r -> appRows(s, r, "r"));
        s.list("a09", r -> appRows(s, r, "t"));
        s.list("a10", r -> appRows(s, r, "m"));
        s.list("a11", r -> appRows(s, r, "s"));
        // receive applications approved and waiting for the assets
        s.list("a08.1", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            if (r.header("rightbit") != null) r.reply("rightbit", String.valueOf(rights(s, r.user)));
            for (Map<String, String> a : apps(s, "r", viewer(s, r.user), r.p("key"))) {
                if (!"1".equals(a.get("status")) || "2".equals(a.get("state"))) continue;
                rows.add(receiveRow(s, a));
            }
            return r.page(rows);
        });
        // receive applications whose assets were handed out
        s.list("a08.2", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            for (Map<String, String> a : apps(s, "r", viewer(s, r.user), r.p("key"))) {
                if ("2".equals(a.get("state"))) rows.add(receiveRow(s, a));
            }
            return r.page(rows);
        });
        s.list("a08.3", r -> {
            if (r.user != null && r.header("rightbit") != null) r.reply("rightbit", String.valueOf(rights(s, r.user)));
            return receivedAssets(s, r, false);
        });
        s.list("a08.4", r -> receivedAssets(s, r, true));
        // repair applications approved and not yet repaired, and repaired ones
        s.list("a10.1", r -> repairRows(s, r, false));
        s.list("a10.2", r -> repairRows(s, r, true));
        // 归还: the asset goes back to the store
        s.post("as03", r -> {
            if (r.user == null) return "no-login";
            if ((rights(s, r.user) & RIGHT_ADMIN) == 0) return "没有归还资产的权限，归还失败";
            Map<String, String> v = s.data.t("asset_receives").first("guid", r.ps("guid"));
            if (v == null || !v.get("returned").isEmpty()) return "归还失败";
            v.put("returned", today());
            Map<String, String> asset = s.data.t("assets").first("guid", v.get("asset"));
            asset.put("status", "闲置");
            asset.put("owner", "");
            asset.put("holder", "");
            asset.put("location", "仓库A");
            Map<String, String> kind = s.data.t("asset_kinds").first("guid", asset.get("kind"));
            kind.put("stock", String.valueOf(num(kind.get("stock")) + 1));
            return "ok";
        });
        // what the asset forms post when saved: 2128 资产领用, 2133 资产维修完成
        s.on("assets/postdata.jsp", r -> {
            if (r.user == null) return "no-login";
            if ((rights(s, r.user) & RIGHT_ADMIN) == 0) return "没有权限，提交失败";
            if ("2128".equals(r.ps("temp_Id"))) return receive(s, r);
            if ("2133".equals(r.ps("temp_Id"))) return repaired(s, r);
            return "未知的表单，提交失败";
        });

        // ---------------------------------------------------------------- asset detail and photos
        s.post("as02", r -> {
            if (r.user == null) return "no-login";
            Map<String, String> asset = s.data.t("assets").first("guid", r.ps("guid"));
            if (asset == null || (rights(s, r.user) & 4) == 0) return "修改失败";
            asset.put("code", r.ps("code"));
            return "ok";
        });
        s.on("assets/filepost.jsp", r -> {
            Map<String, String> asset = s.data.t("assets").first("guid", r.header("guid"));
            if (r.user == null || asset == null || (rights(s, r.user) & 4) == 0 || r.body.length == 0) return "失败";
            String id = r.header("fileId");
            if (id == null || id.isEmpty() || s.data.t("asset_photos").first("id", id) != null) id = System.currentTimeMillis() + ".jpg";
            uploads.put(id, r.body);
            s.data.t("asset_photos").add("id", id, "asset", asset.get("guid"), "file", "");
            return "OK";
        });
        s.on("assets/removefile.jsp", r -> {
            Map<String, String> photo = s.data.t("asset_photos").first("id", r.header("fileName"));
            if (r.user == null || photo == null || !photo.get("asset").equals(r.header("guid")) || (rights(s, r.user) & 4) == 0) return "失败";
            s.data.t("asset_photos").rows.remove(photo);
            uploads.remove(photo.get("id"));
            return "OK";
        });
        s.on("assets/getimage.jsp", r -> photo(s, r, uploads, false));
        s.on("assets/getthumbimg.jsp", r -> photo(s, r, uploads, true));

        // ---------------------------------------------------------------- pickers of web forms
        s.on("fetch/loadcodeitem.jsp", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null || !"1".equals(r.ps("idx"))) return rows;
            String key = r.p("key");
            for (Map<String, String> c : s.data.t("asset_catalog").rows) {
                if (key == null || c.get("name").contains(key) || c.get("code").startsWith(key)) rows.add(new String[]{c.get("code"), c.get("name")});
            }
            return r.page(rows);
        });
        // kinds for picker types 1 (purchase intake, cguid = form) and 2 (receive/consume, lguid = form)
        s.list("a01.1", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            String form = !r.ps("cguid").isEmpty() ? r.ps("cguid") : r.ps("lguid");
            String sel = !r.ps("cguid").isEmpty() ? "1" : "2";
            List<String[]> chosen = new ArrayList<>();
            if (!form.isEmpty()) {
                for (Map<String, String> f : formItems(s, form, sel)) {
                    Map<String, String> k = s.data.t("asset_kinds").first("guid", f.get("item"));
                    chosen.add(new String[]{f.get("guid"), k.get("guid"), f.get("num"), f.get("memo"), k.get("name"), k.get("type"),
                            catalogName(s, k.get("catalog")), k.get("model"), k.get("stock"), f.get("field")});
                }
            }
            for (Map<String, String> k : kinds(s, null, r.p("zclx"), r.ps("guid"), r.p("key"))) {
                rows.add(new String[]{k.get("type"), k.get("guid"), k.get("name"), k.get("unit"), catalogName(s, k.get("catalog")),
                        k.get("model"), k.get("stock")});
            }
            chosen.addAll(r.page(rows));
            return chosen;
        });
        // fixed assets for picker types 3 (transfer, dguid), 4 (repair, wguid), 5 (scrap, bguid)
        s.list("a02.1", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            String sel = !r.ps("dguid").isEmpty() ? "3" : !r.ps("wguid").isEmpty() ? "4" : !r.ps("bguid").isEmpty() ? "5" : "";
            List<String[]> chosen = new ArrayList<>();
            if (!sel.isEmpty()) {
                String form = r.ps(sel.equals("3") ? "dguid" : sel.equals("4") ? "wguid" : "bguid");
                for (Map<String, String> f : formItems(s, form, sel)) {
                    Map<String, String> a = s.data.t("assets").first("guid", f.get("item"));
                    Map<String, String> k = s.data.t("asset_kinds").first("guid", a.get("kind"));
                    List<String> row = new ArrayList<>(List.of(f.get("guid"), a.get("guid"), catalogName(s, k.get("catalog")), k.get("name"),
                            a.get("code"), a.get("model"), a.get("location"), f.get("field")));
                    if (sel.equals("4")) row.add(f.get("memo"));
                    if (sel.equals("5")) row.addAll(List.of(f.get("field1"), f.get("memo")));
                    chosen.add(row.toArray(new String[0]));
                }
            }
            String key = r.p("key");
            for (Map<String, String> a : s.data.t("assets").rows) {
                Map<String, String> k = s.data.t("asset_kinds").first("guid", a.get("kind"));
                if (a.get("status").contains("报废")) continue;
                if (!r.ps("guid").isEmpty() && !k.get("catalog").equals(r.ps("guid"))) continue;
                if (key != null && !(k.get("name") + a.get("code") + a.get("model")).contains(key)) continue;
                rows.add(new String[]{a.get("status"), a.get("guid"), catalogName(s, k.get("catalog")), k.get("name"), a.get("code"),
                        a.get("model"), a.get("location"), a.get("owner")});
            }
            chosen.addAll(r.page(rows));
            return chosen;
        });
        s.post("as01", r -> formPost(s, r, "1"));
        s.post("as04", r -> formPost(s, r, "2"));
        s.post("as05", r -> formPost(s, r, "3"));
        s.post("as06", r -> formPost(s, r, "4"));
        s.post("as07", r -> formPost(s, r, "5"));

        // ---------------------------------------------------------------- document repository
        s.list("f02", r -> {
            List<String[]> rows = new ArrayList<>();
            if (r.user == null) return rows;
            String parent = r.ps("guid").isEmpty() ? "0" : r.ps("guid");
            for (Map<String, String> n : s.data.t("repo_nodes").where("parent", parent)) {
                rows.add(new String[]{n.get("guid"), n.get("type"), n.get("name")});
            }
            // the lists read one answer, no paging
            return rows;
        });
        s.list("f03", r -> {
            List<String[]> rows = new ArrayList<>();
            Map<String, String> doc = s.data.t("repo_docs").first("guid", r.ps("archGuid"));
            if (r.user == null || doc == null) return rows;
            String u = doc.get("user");
            rows.add(new String[]{userName(s, u), deptName(s, u), icon(s, u), mixed(s, u), doc.get("date")});
            rows.add(new String[]{doc.get("title")});
            for (Map<String, String> f : s.data.t("repo_files").where("doc", doc.get("guid"))) {
                rows.add(new String[]{f.get("guid"), f.get("name"), size(new File("stubs", f.get("file")).length())});
            }
            return rows;
        });
        s.on("/repository/viewData.jsp", r -> {
            Map<String, String> f = s.data.t("repo_files").first("guid", r.ps("attGuid"));
            File file = f == null ? null : new File("stubs", f.get("file"));
            if (r.user == null) {
                r.status = 403;
                return "";
            }
            if (!"1".equals(r.ps("method")) || file == null || !file.isFile()) {
                r.status = 404;
                return "";
            }
            return Files.readAllBytes(file.toPath());
        });
    }

    // ---------------------------------------------------------------- rows

    /** Ledger entries by guid, type, catalog code and search key (name, model, category). */
    static List<Map<String, String>> kinds(OaServer s, String guid, String type, String catalog, String key) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> k : s.data.t("asset_kinds").rows) {
            if (guid != null && !guid.equals(k.get("guid"))) continue;
            if (type != null && !type.isEmpty() && !type.equals(k.get("type"))) continue;
            if (catalog != null && !catalog.isEmpty() && !catalog.equals(k.get("catalog"))) continue;
            if (key != null && !(k.get("name") + k.get("model") + catalogName(s, k.get("catalog"))).contains(key)) continue;
            result.add(k);
        }
        return result;
    }

    /** Applications of a kind, newest first; user null = everybody's; key searches title, content, number. */
    static List<Map<String, String>> apps(OaServer s, String kind, String user, String key) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> a : s.data.t("asset_apps").where("kind", kind)) {
            if (user != null && !user.equals(a.get("user"))) continue;
            if (key != null && !(a.get("title") + a.get("content") + a.get("number")).contains(key)) continue;
            result.add(a);
        }
        result.sort(Comparator.comparing((Map<String, String> a) -> a.get("time")).reversed());
        return result;
    }

    /** Asset keepers see everybody's applications, other users their own. */
    static String viewer(OaServer s, String user) {
        return (rights(s, user) & RIGHT_ADMIN) != 0 ? null : user;
    }

    /** Application lists: 0 guid 1 icon 2 mixed 3 title 4 dept 5 time 6 check status, then the kind's columns. */
    static List<String[]> appRows(OaServer s, Req r, String kind) {
        List<String[]> rows = new ArrayList<>();
        if (r.user == null) return rows;
        for (Map<String, String> a : apps(s, kind, viewer(s, r.user), r.search())) {
            String u = a.get("user");
            String[] head = {a.get("guid"), icon(s, u), mixed(s, u), a.get("title"), deptName(s, u), a.get("time"), a.get("status")};
            String[] tail = "p".equals(kind)
                    ? new String[]{a.get("cls"), a.get("content"), a.get("wf"), a.get("number")}
                    : new String[]{a.get("content"), a.get("wf"), a.get("number")};
            String[] row = new String[head.length + tail.length];
            System.arraycopy(head, 0, row, 0, head.length);
            System.arraycopy(tail, 0, row, head.length, tail.length);
            rows.add(row);
        }
        return r.page(rows);
    }

    /** 待领用/已领用: 5 time 6 number 7 category 8 name 9 class 10 quantity 11 return date 12 content 13 application 14 ledger entry. */
    static String[] receiveRow(OaServer s, Map<String, String> a) {
        String u = a.get("user");
        Map<String, String> k = s.data.t("asset_kinds").first("guid", a.get("item"));
        return new String[]{a.get("guid"), icon(s, u), mixed(s, u), a.get("title"), deptName(s, u), a.get("time"), a.get("number"),
                catalogName(s, k.get("catalog")), k.get("name"), k.get("type"), a.get("qty"), a.get("return_date"), a.get("content"),
                a.get("guid"), k.get("guid")};
    }

    /**
     * 未归还: 0 asset 3 title 4 dept 5 handed out 6 category 7 name 8 model 9 code 10 record (as03);
     * 已归还: the same to 8, then 9 handed out 10 returned.
     */
    static List<String[]> receivedAssets(OaServer s, Req r, boolean returned) {
        List<String[]> rows = new ArrayList<>();
        if (r.user == null) return rows;
        String viewer = viewer(s, r.user);
        String key = r.p("key");
        List<Map<String, String>> records = new ArrayList<>(s.data.t("asset_receives").rows);
        records.sort(Comparator.comparing((Map<String, String> v) -> v.get("time")).reversed());
        for (Map<String, String> v : records) {
            if (returned == v.get("returned").isEmpty()) continue;
            if (viewer != null && !viewer.equals(v.get("user"))) continue;
            Map<String, String> a = s.data.t("assets").first("guid", v.get("asset"));
            Map<String, String> k = s.data.t("asset_kinds").first("guid", a.get("kind"));
            String u = v.get("user");
            if (key != null && !(k.get("name") + a.get("code") + userName(s, u)).contains(key)) continue;
            rows.add(returned
                    ? new String[]{a.get("guid"), icon(s, u), mixed(s, u), userName(s, u) + "领用的资产", deptName(s, u), v.get("returned"),
                    catalogName(s, k.get("catalog")), k.get("name"), a.get("model"), v.get("time"), v.get("returned")}
                    : new String[]{a.get("guid"), icon(s, u), mixed(s, u), userName(s, u) + "领用的资产", deptName(s, u), v.get("time"),
                    catalogName(s, k.get("catalog")), k.get("name"), a.get("model"), a.get("code"), v.get("guid")});
        }
        return r.page(rows);
    }

    /** 待维修/已维修: 5 time 6 number 7 category 8 name 9 model 10 code 11 content or result 12 application 13 "1" = may repair. */
    static List<String[]> repairRows(OaServer s, Req r, boolean repaired) {
        List<String[]> rows = new ArrayList<>();
        if (r.user == null) return rows;
        String may = (rights(s, r.user) & RIGHT_ADMIN) != 0 ? "1" : "0";
        for (Map<String, String> a : apps(s, "m", viewer(s, r.user), r.p("key"))) {
            if (!"1".equals(a.get("status")) || repaired != "2".equals(a.get("state"))) continue;
            String u = a.get("user");
            Map<String, String> asset = s.data.t("assets").first("guid", a.get("asset"));
            Map<String, String> k = s.data.t("asset_kinds").first("guid", a.get("item"));
            rows.add(new String[]{a.get("guid"), icon(s, u), mixed(s, u), a.get("title"), deptName(s, u), a.get("time"), a.get("number"),
                    catalogName(s, k.get("catalog")), k.get("name"), asset.get("model"), asset.get("code"),
                    repaired ? a.get("result") : a.get("content"), a.get("guid"), repaired ? "2" : may});
        }
        return r.page(rows);
    }

    // ---------------------------------------------------------------- form saves

    /** 资产领用 (form 2128, guid = application): hands out idle assets of the entry, or consumables from stock. */
    static String receive(OaServer s, Req r) {
        Map<String, String> a = s.data.t("asset_apps").first("guid", r.ps("guid"));
        if (a == null || !"r".equals(a.get("kind")) || !"1".equals(a.get("status")) || "2".equals(a.get("state"))) return "领用失败";
        Map<String, String> k = s.data.t("asset_kinds").first("guid", a.get("item"));
        int qty = num(a.get("qty"));
        if (num(k.get("stock")) < qty) return "库存不足，领用失败";
        List<Map<String, String>> idle = new ArrayList<>();
        if ("1".equals(k.get("type"))) {
            for (Map<String, String> asset : s.data.t("assets").where("kind", k.get("guid"))) {
                if ("闲置".equals(asset.get("status")) && idle.size() < qty) idle.add(asset);
            }
            if (idle.size() < qty) return "没有可领用的资产，领用失败";
        }
        Map<String, String> user = s.user(a.get("user"));
        Data.Table receives = s.data.t("asset_receives");
        for (Map<String, String> asset : idle) {
            asset.put("status", "B在用");
            asset.put("owner", user.get("name"));
            asset.put("holder", user.get("id"));
            asset.put("location", deptName(s, user.get("id")));
            receives.add("guid", "v" + receives.nextId("guid"), "app", a.get("guid"), "asset", asset.get("guid"),
                    "user", user.get("id"), "time", today(), "returned", "");
            a.put("asset", asset.get("guid"));
        }
        k.put("stock", String.valueOf(num(k.get("stock")) - qty));
        a.put("state", "2");
        a.put("done", today());
        return "ok";
    }

    /** 资产维修完成 (form 2133, guid = application; result, cost): the asset is in use again. */
    static String repaired(OaServer s, Req r) {
        Map<String, String> a = s.data.t("asset_apps").first("guid", r.ps("guid"));
        if (a == null || !"m".equals(a.get("kind")) || !"1".equals(a.get("status")) || "2".equals(a.get("state"))) return "提交失败";
        a.put("state", "2");
        a.put("done", today());
        a.put("result", r.ps("result"));
        a.put("cost", r.ps("cost"));
        Map<String, String> asset = s.data.t("assets").first("guid", a.get("asset"));
        if (asset != null) asset.put("status", asset.get("holder").isEmpty() ? "闲置" : "B在用");
        return "ok";
    }

    static List<Map<String, String>> formItems(OaServer s, String form, String sel) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> f : s.data.t("asset_form_items").where("form", form)) {
            if (sel.equals(f.get("sel"))) result.add(f);
        }
        return result;
    }

    /**
     * as01/as04/as05/as06/as07: del = row guids joined by ";", mod and add = records joined by sep,
     * fields by fsep (";" when not sent): type 1 "key;num;memo", 2 "key;num;return date;memo", 3 "key;place",
     * 4 "key;reason;memo", 5 "key;reason;disposal;memo" (key = row guid in mod, item in add).
     */
    static String formPost(OaServer s, Req r, String sel) {
        if (r.user == null) return "no-login";
        String form = r.ps("guid");
        String sep = r.ps("sep");
        if (form.isEmpty() || "null".equals(form) || sep.isEmpty()) return "参数错误，提交失败";
        int fields = sel.equals("1") ? 3 : sel.equals("2") ? 4 : sel.equals("3") ? 2 : sel.equals("4") ? 3 : 4;
        // the detail pickers (3..5) send their field separator as fsep
        String fsep = r.ps("fsep").isEmpty() ? ";" : r.ps("fsep");
        List<String[]> mods = records(r.ps("mod"), sep, fsep, fields);
        List<String[]> adds = records(r.ps("add"), sep, fsep, fields);
        Data.Table items = s.data.t("asset_form_items");
        // check everything first, so a failed post changes nothing
        for (String[] m : mods) {
            Map<String, String> f = items.first("guid", m[0]);
            if (f == null || !form.equals(f.get("form"))) return "明细不存在，提交失败";
            if (!stockEnough(s, sel, f.get("item"), m)) return "数量超过库存，提交失败";
        }
        for (String[] a : adds) {
            boolean known = Integer.parseInt(sel) <= 2 ? s.data.t("asset_kinds").first("guid", a[0]) != null
                    : s.data.t("assets").first("guid", a[0]) != null;
            if (!known) return "资产不存在，提交失败";
            if (!stockEnough(s, sel, a[0], a)) return "数量超过库存，提交失败";
        }
        for (String guid : r.ps("del").split(";")) {
            Map<String, String> f = items.first("guid", guid);
            if (f != null && form.equals(f.get("form"))) items.rows.remove(f);
        }
        for (String[] m : mods) fill(items.first("guid", m[0]), sel, m);
        for (String[] a : adds) {
            Map<String, String> f = items.add("guid", UUID.randomUUID().toString().replace("-", ""), "form", form, "sel", sel,
                    "item", a[0], "num", "1");
            fill(f, sel, a);
        }
        return "ok";
    }

    static List<String[]> records(String text, String sep, String fsep, int fields) {
        List<String[]> result = new ArrayList<>();
        if (text.isEmpty()) return result;
        for (String rec : text.split(java.util.regex.Pattern.quote(sep))) {
            String[] f = rec.split(java.util.regex.Pattern.quote(fsep), fields);
            result.add(java.util.Arrays.copyOf(f, fields));
        }
        return result;
    }

    static boolean stockEnough(OaServer s, String sel, String item, String[] rec) {
        if (!"2".equals(sel)) return true;
        Map<String, String> k = s.data.t("asset_kinds").first("guid", item);
        return k != null && num(rec[1]) <= num(k.get("stock"));
    }

    static void fill(Map<String, String> f, String sel, String[] rec) {
        String v1 = rec[1] == null ? "" : rec[1];
        String v2 = rec.length > 2 && rec[2] != null ? rec[2] : "";
        String v3 = rec.length > 3 && rec[3] != null ? rec[3] : "";
        switch (sel) {
            case "1": f.put("num", v1); f.put("memo", v2); break;
            case "2": f.put("num", v1); f.put("field", v2); f.put("memo", v3); break;
            case "3": f.put("field", v1); break;
            case "4": f.put("field", v1); f.put("memo", v2); break;
            default: f.put("field", v1); f.put("field1", v2); f.put("memo", v3);
        }
    }

    // ---------------------------------------------------------------- photos

    static String photoIds(OaServer s, String asset) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> p : s.data.t("asset_photos").where("asset", asset)) {
            if (sb.length() > 0) sb.append(",");
            sb.append(p.get("id"));
        }
        return sb.toString();
    }

    /** A photo by header fileId: as stored, or scaled to 150 px wide as a JPEG thumbnail. */
    static Object photo(OaServer s, Req r, Map<String, byte[]> uploads, boolean thumbnail) throws Exception {
        Map<String, String> p = s.data.t("asset_photos").first("id", r.header("fileId"));
        if (r.user == null || p == null) {
            r.status = 404;
            return "";
        }
        byte[] bytes = p.get("file").isEmpty() ? uploads.get(p.get("id")) : Files.readAllBytes(new File("stubs", p.get("file")).toPath());
        if (!thumbnail) return bytes;
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null || image.getWidth() <= 150) return bytes;
        int h = Math.max(1, image.getHeight() * 150 / image.getWidth());
        BufferedImage thumb = new BufferedImage(150, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, 150, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }

    /** The asset's label: its code as text above a pattern of its guid's bits (a picture, not a scannable QR code). */
    static byte[] label(String code, String guid) throws Exception {
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 300, 300);
        g.setColor(Color.BLACK);
        byte[] bits = (guid + code).getBytes("UTF-8");
        for (int i = 0; i < 16 * 16; i++) {
            if (((bits[i / 8 % bits.length] >> (i % 8)) & 1) == 1) g.fillRect(22 + (i % 16) * 16, 20 + (i / 16) * 14, 16, 14);
        }
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        g.drawString(code, 30, 275);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    static int rights(OaServer s, String user) {
        Map<String, String> row = s.data.t("asset_rights").first("user", user);
        return row == null ? 0 : num(row.get("bits"));
    }

    static String catalogName(OaServer s, String code) {
        Map<String, String> c = s.data.t("asset_catalog").first("code", code);
        return c == null ? "" : c.get("name");
    }

    static String userName(OaServer s, String id) {
        Map<String, String> u = s.user(id);
        return u == null ? id : u.get("name");
    }

    static String deptName(OaServer s, String id) {
        Map<String, String> u = s.user(id);
        Map<String, String> d = u == null ? null : s.data.t("depts").first("id", u.get("dept"));
        return d == null ? "" : d.get("name");
    }

    static String icon(OaServer s, String id) {
        Map<String, String> u = s.user(id);
        return u == null ? "0" : u.get("icon");
    }

    /** Sex then online state, as the client's user icons read it. */
    static String mixed(OaServer s, String id) {
        Map<String, String> u = s.user(id);
        return (u == null ? "1" : u.get("sex")) + (s.isOnline(id) ? "1" : "x");
    }

    static String checkText(String status) {
        switch (status) {
            case "0": return "审批中";
            case "1": return "已通过";
            case "2": return "未通过";
            case "3": return "已退回";
            default: return status;
        }
    }

    static String size(long bytes) {
        return bytes < 1024 ? bytes + "B" : String.format("%.1fKB", bytes / 1024.0);
    }

    static int num(String text) {
        try {
            return (int) Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String today() {
        return LocalDate.now().toString();
    }
}
