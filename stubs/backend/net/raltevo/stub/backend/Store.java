// Stand-in for the data of the app's production backend server (which can't be had here): an in-memory store loaded from seed.json.
package net.raltevo.stub.backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Named tables of mutable rows (maps), loaded from one JSON object of arrays. Handlers change rows in
 * place and compute their answers from them.
 *
 * <p>Numbers are Doubles (SSCC-long integers are Longs); compare with {@link #same}. A reference to
 * another row is kept as {@code <field>Id} (e.g. machineCenterId); {@link #view} returns a copy of a
 * row with each such id also resolved into the nested row under {@code <field>}, the shape of the
 * app's model classes.
 *
 * <p>Date strings in the seed of the form {@code @today}, {@code @today+2 08:30}, {@code @now-1}
 * (days) become ISO strings "yyyy-MM-dd'T'HH:mm:ss.SSSZ" at load; with the prefix {@code @ms:} they
 * become epoch milliseconds (numbers, for raw-map fields the app casts to Double), with
 * {@code @date:} "yyyy-MM-dd" strings, with {@code @text:} "yyyy-MM-dd HH:mm" strings.
 */
public final class Store {

    public static final String DEFAULT_SEED = "stubs/backend/seed.json";

    private final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();

    /** Reference fields whose table is not "<field>s" (or -es, -ies, or the field name itself). */
    private static final Map<String, String[]> REFS = new LinkedHashMap<>();

    static {
        ref("uomId", "uom", "itemUnitOfMeasures");
        ref("itemUOMId", "itemUOM", "itemUnitOfMeasures");
        ref("variantId", "variant", "itemUnitOfMeasures");
        ref("rejectReasonId", "rejectReason", "operationRejects");
        ref("createdById", "createdBy", "employees");
        ref("plannedMachineCenterId", "plannedMachineCenter", "machineCenters");
        ref("criticalComponentId", "criticalComponent", "productionLotComponents");
        ref("pictureId", "picture", "imageUploads");
        ref("smallId", "small", "fileUploads");
        ref("mediumId", "medium", "fileUploads");
        ref("largeId", "large", "fileUploads");
        ref("documentId", "document", "fileUploads");
        ref("schemeUploadId", "schemeUpload", "fileUploads");
    }

    private static void ref(String key, String field, String table) {
        REFS.put(key, new String[]{field, table});
    }

    public Store() {
    }

    /** Loads the seed file (a path relative to the working directory, e.g. {@link #DEFAULT_SEED}). */
    @SuppressWarnings("unchecked")
    public static Store load(String path) {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed " + Paths.get(path).toAbsolutePath(), e);
        }
        Map<String, Object> json = Backend.GSON.fromJson(text, Map.class);
        Store store = new Store();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : (List<Object>) e.getValue()) {
                rows.add((Map<String, Object>) resolveDates(row));
            }
            store.tables.put(e.getKey(), rows);
        }
        return store;
    }

    /** The rows of a table (an empty table is created on first use). */
    public List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The first row whose key matches the value (see {@link #same}), or null. */
    public Map<String, Object> find(String table, String key, Object value) {
        for (Map<String, Object> row : table(table)) {
            if (same(row.get(key), value)) return row;
        }
        return null;
    }

    public Map<String, Object> byId(String table, Object id) {
        return find(table, "id", id);
    }

    public List<Map<String, Object>> where(String table, String key, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (same(row.get(key), value)) out.add(row);
        }
        return out;
    }

    /** The first row of a one-row table (setup tables), or null. */
    public Map<String, Object> first(String table) {
        List<Map<String, Object>> rows = table(table);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long nextId(String table) {
        long max = 0;
        for (Map<String, Object> row : table(table)) {
            Long id = toLong(row.get("id"));
            if (id != null && id > max) max = id;
        }
        return max + 1;
    }

    /** Adds the row (given an id as a Double when it has none) and returns it. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> insert(String table, Map row) {
        Map<String, Object> r = (Map<String, Object>) row;
        if (r.get("id") == null) r.put("id", (double) nextId(table));
        table(table).add(r);
        return r;
    }

    /** A copy of the row of that table with that id, references resolved (see {@link #view(Map)}); null if none. */
    public Map<String, Object> view(String table, Object id) {
        Map<String, Object> row = byId(table, id);
        return row == null ? null : view(row);
    }

    /** A copy of the row with every {@code <field>Id} also resolved as {@code <field>}, 3 levels deep. */
    public Map<String, Object> view(Map<String, Object> row) {
        return view(row, 3);
    }

    public Map<String, Object> view(Map<String, Object> row, int depth) {
        if (row == null) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (!e.getKey().startsWith("_")) out.put(e.getKey(), e.getValue());
        }
        if (depth <= 0) return out;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            if (e.getValue() == null || key.equals("id") || !key.endsWith("Id") || key.length() < 3) continue;
            String[] target = refTarget(key);
            if (target == null || row.containsKey(target[0])) continue;
            Map<String, Object> ref = find(target[1], "id", e.getValue());
            if (ref != null) out.put(target[0], view(ref, depth - 1));
        }
        return out;
    }

    public List<Map<String, Object>> views(List<Map<String, Object>> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) out.add(view(row));
        return out;
    }

    private String[] refTarget(String key) {
        String[] alias = REFS.get(key);
        if (alias != null) return alias;
        String stem = key.substring(0, key.length() - 2);
        for (String t : new String[]{stem + "s", stem + "es",
                stem.endsWith("y") ? stem.substring(0, stem.length() - 1) + "ies" : null, stem}) {
            if (t != null && tables.containsKey(t)) return new String[]{stem, t};
        }
        return null;
    }

    // ------------------------------------------------------------------------------- helpers

    /** Numbers equal by long value (a numeric string too), anything else by equals. */
    public static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            return x.longValue() == y.longValue() && x.doubleValue() == y.doubleValue();
        }
        if (a instanceof Number && b instanceof String) return numberText((Number) a).equals(b);
        if (b instanceof Number && a instanceof String) return numberText((Number) b).equals(a);
        return Objects.equals(a, b);
    }

    public static Long toLong(Object v) {
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).longValue();
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        return s.matches("-?\\d+") ? Long.valueOf(s) : (long) Double.parseDouble(s);
    }

    public static double toDouble(Object v) {
        if (v == null) return 0;
        if (v instanceof Number) return ((Number) v).doubleValue();
        String s = v.toString().trim();
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    /** 5.0 → "5", 2.5 → "2.5", a Long as is. */
    public static String numberText(Number n) {
        if (!(n instanceof Double || n instanceof Float)) return n.toString();
        double d = n.doubleValue();
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** A shallow copy of a row. */
    public static Map<String, Object> copy(Map<String, Object> row) {
        return row == null ? null : new LinkedHashMap<>(row);
    }

    /** A map from key/value pairs: map("a", 1, "b", "x"). */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /** The ISO form the app's Jackson reads into java.util.Date. */
    public static String iso(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
    }

    public static String now() {
        return iso(new Date());
    }

    private static final Pattern DATE_TOKEN =
            Pattern.compile("@(ms:|date:|text:)?(now|today)([+-]\\d+)?(?: (\\d{1,2}):(\\d{2}))?");

    private static Object resolveDates(Object value) {
        if (value instanceof Map) {
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) value;
            for (Map.Entry<String, Object> e : m.entrySet()) e.setValue(resolveDates(e.getValue()));
            return m;
        }
        if (value instanceof List) {
            @SuppressWarnings("unchecked") List<Object> l = (List<Object>) value;
            for (int i = 0; i < l.size(); i++) l.set(i, resolveDates(l.get(i)));
            return l;
        }
        if (value instanceof String && ((String) value).startsWith("@")) {
            Matcher m = DATE_TOKEN.matcher((String) value);
            if (!m.matches()) return value;
            Calendar c = Calendar.getInstance();
            if (m.group(2).equals("today")) {
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
            }
            if (m.group(3) != null) c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(3)));
            if (m.group(4) != null) {
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
                c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
            }
            String kind = m.group(1);
            if ("ms:".equals(kind)) return (double) c.getTimeInMillis();
            if ("date:".equals(kind)) return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
            if ("text:".equals(kind)) return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime());
            return iso(c.getTime());
        }
        return value;
    }
}
