package portal;

import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in portal: reads values out of a parsed request parameter (see Xml): every leaf arrives as a string.
 */
final class Rpc {

    private Rpc() {
    }

    static String str(Map<String, Object> p, String key) {
        Object value = p == null ? null : p.get(key);
        return value instanceof String ? (String) value : null;
    }

    static boolean bool(Map<String, Object> p, String key) {
        return "true".equals(str(p, key));
    }

    static int integer(Map<String, Object> p, String key, int fallback) {
        String value = str(p, key);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Map<String, Object> p, String key) {
        Object value = p == null ? null : p.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> p, String key) {
        Object value = p == null ? null : p.get(key);
        return value instanceof List ? (List<Object>) value : List.of();
    }
}
