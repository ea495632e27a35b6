/*
 * Part of the stand-in cloud server (see StubServers): small helpers over the JSON state
 * (maps and lists from Json) and the common reply shapes.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Data {
    private Data() {
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (v == null) return "";
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v.toString();
    }

    static double num(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            try {
                return Double.parseDouble(((String) v).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    static long longOf(Map<String, Object> m, String k) {
        return (long) num(m, k);
    }

    static int intOf(Map<String, Object> m, String k, int dflt) {
        return m == null || m.get(k) == null ? dflt : (int) num(m, k);
    }

    static boolean bool(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(str(m, k));
    }

    /** The object under k, created (empty) when missing. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (!(v instanceof Map)) {
            v = new LinkedHashMap<String, Object>();
            m.put(k, v);
        }
        return (Map<String, Object>) v;
    }

    /** The list under k, created (empty) when missing. */
    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (!(v instanceof List)) {
            v = new ArrayList<Object>();
            m.put(k, v);
        }
        return (List<Object>) v;
    }

    /** The objects of the list under k (entries that are not objects are left out). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Map<String, Object> m, String k) {
        List<Map<String, Object>> out = new ArrayList<>();
        Object v = m == null ? null : m.get(k);
        if (v instanceof List) for (Object o : (List<Object>) v) if (o instanceof Map) out.add((Map<String, Object>) o);
        return out;
    }

    static Map<String, Object> find(List<Map<String, Object>> l, String k, Object value) {
        for (Map<String, Object> m : l) if (str(m, k).equalsIgnoreCase(String.valueOf(value))) return m;
        return null;
    }

    static long nextId(Map<String, Object> m, String k) {
        long max = 0;
        for (Map<String, Object> e : maps(m, k)) max = Math.max(max, longOf(e, "Id"));
        return max + 1;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyOf(Map<String, Object> m) {
        return (Map<String, Object>) Json.copy(m);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("Code", "0", "Message", "");
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> fail(String message) {
        return map("Code", "1", "Message", message);
    }

    static Map<String, Object> tenantByCode(Map<String, Object> state, String code) {
        return find(maps(state, "Tenants"), "TenantCode", code);
    }

    static Map<String, Object> tenantById(Map<String, Object> state, long id) {
        return find(maps(state, "Tenants"), "TenantId", id);
    }

    static long parseHex(String hex) {
        try {
            return hex == null || hex.isEmpty() ? 0 : Long.parseLong(hex, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }
}
