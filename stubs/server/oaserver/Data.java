package oaserver;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's data, loaded from the plain data file stubs/oa-data.txt and kept in
 * memory. The file holds sections: a line "[name]" starts a table, its next line names the
 * columns, every following line is a row; cells are separated by "|". Lines starting with "#"
 * are comments. Posts change the tables in memory only.
 */
public class Data {
    public static class Table {
        public final String name;
        public final List<String> cols;
        public final List<Map<String, String>> rows = new ArrayList<>();

        Table(String name, List<String> cols) {
            this.name = name;
            this.cols = cols;
        }

        /** Rows whose column col equals value. */
        public List<Map<String, String>> where(String col, String value) {
            List<Map<String, String>> result = new ArrayList<>();
            for (Map<String, String> row : rows) {
                if (value != null && value.equals(row.get(col))) result.add(row);
            }
            return result;
        }

        public Map<String, String> first(String col, String value) {
            List<Map<String, String>> found = where(col, value);
            return found.isEmpty() ? null : found.get(0);
        }

        /** Adds a row given as alternating column names and values; missing columns are "". */
        public synchronized Map<String, String> add(String... pairs) {
            Map<String, String> row = new LinkedHashMap<>();
            for (String c : cols) row.put(c, "");
            for (int i = 0; i + 1 < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
            rows.add(row);
            return row;
        }

        /** Next numeric id for column col, one above the largest present. */
        public synchronized String nextId(String col) {
            long max = 0;
            for (Map<String, String> row : rows) {
                try {
                    max = Math.max(max, Long.parseLong(row.get(col).replaceAll("\\D", "")));
                } catch (Exception e) {
                }
            }
            return String.valueOf(max + 1);
        }
    }

    private final Map<String, Table> tables = new LinkedHashMap<>();

    public Data(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        String section = null;
        Table table = null;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.trim().endsWith("]")) {
                section = line.trim().substring(1, line.trim().length() - 1);
                table = null;
                continue;
            }
            String[] cells = line.split("\\|", -1);
            for (int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
            if (table == null) {
                table = new Table(section, new ArrayList<>(Arrays.asList(cells)));
                tables.put(section, table);
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < table.cols.size(); i++) {
                row.put(table.cols.get(i), i < cells.length ? cells[i].replace("\\n", "\n") : "");
            }
            table.rows.add(row);
        }
    }

    /** The table of that name; an empty one is made when the file has none. */
    public synchronized Table t(String name, String... cols) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(name, new ArrayList<>(Arrays.asList(cols)));
            tables.put(name, table);
        }
        return table;
    }
}
