package oaserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the stand-in server: query and form parameters merged, headers, the raw body,
 * the user of the session cookie, and the headers of the reply.
 */
public class Req {
    public final HttpExchange ex;
    public final String path;
    public final byte[] body;
    public final Map<String, String> params = new LinkedHashMap<>();
    /** The logged-in user id of the session cookie, or null. */
    public final String user;
    public final String sid;
    /** Charset of the reply body; GBK where the client reads GBK. */
    public String charset = "UTF-8";
    public int status = 200;

    Req(HttpExchange ex, String sid, String user, String queryCharset) throws Exception {
        this.ex = ex;
        this.path = ex.getRequestURI().getPath();
        this.sid = sid;
        this.user = user;
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        body = out.toByteArray();
        parse(ex.getRequestURI().getRawQuery(), queryCharset);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            try {
                parse(new String(body, StandardCharsets.ISO_8859_1), "UTF-8");
            } catch (IllegalArgumentException e) {
                // a raw upload: the client sets no type and Android then sends the form type
            }
        }
    }

    private void parse(String query, String charset) throws Exception {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
            params.put(key, value);
        }
    }

    public String p(String name) {
        return params.get(name);
    }

    /** The parameter or "" when absent. */
    public String ps(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    public String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    public void reply(String name, String value) {
        ex.getResponseHeaders().add(name, value);
    }

    /** Page size from the request header pageSize, 8 when not sent. */
    public int pageSize() {
        try {
            return Integer.parseInt(header("pageSize").trim());
        } catch (Exception e) {
            return 8;
        }
    }

    /** The page of rows that the client asks for with &index= and the pageSize header. */
    public List<String[]> page(List<String[]> rows) {
        int from = 0;
        try {
            from = Integer.parseInt(ps("index"));
        } catch (Exception e) {
        }
        List<String[]> result = new ArrayList<>();
        for (int i = from; i < rows.size() && result.size() < pageSize(); i++) result.add(rows.get(i));
        return result;
    }

    /** The search text the client posts under one of the names lists use, or null. */
    public String search(String... names) {
        for (String n : names.length == 0 ? new String[]{"key", "title", "name", "name1"} : names) {
            String v = p(n);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }
}
