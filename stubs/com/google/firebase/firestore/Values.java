/*
 * Stand-in helper for Firebase Firestore (not served by any registry): how the in-process store
 * keeps, reads and compares field values.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Field values as Firestore keeps them: every integer is a Long and every fractional number a
 * Double; numbers compare by value whatever their type; types sort null, booleans, numbers,
 * strings, other values, lists, maps.
 */
final class Values {

    /** What a lookup gives for a field the document lacks (a stored null is a value). */
    static final Object ABSENT = new Object();

    private Values() {
    }

    /**
     * A read-only copy of a document's fields with its numbers widened, as the store keeps it.
     */
    static Map<String, Object> normalizeFields(Map<String, ?> fields) {
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, ?> entry : fields.entrySet()) {
            copy.put(entry.getKey(), normalize(entry.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    @SuppressWarnings("unchecked")
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Map) {
            return normalizeFields((Map<String, ?>) value);
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<?>) value) {
                copy.add(normalize(element));
            }
            return Collections.unmodifiableList(copy);
        }
        return value;
    }

    /**
     * A mutable copy of a stored value, so a caller cannot change the store through it.
     */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object element : (List<?>) value) {
                copy.add(copy(element));
            }
            return copy;
        }
        return value;
    }

    /**
     * The value at a field path ("a" or "a.b"), or ABSENT.
     */
    static Object lookup(Map<String, Object> fields, String fieldPath) {
        Object current = fields;
        for (String segment : fieldPath.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(segment)) {
                return ABSENT;
            }
            current = ((Map<?, ?>) current).get(segment);
        }
        return current;
    }

    static boolean equal(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    static int compare(Object a, Object b) {
        int byType = Integer.compare(typeOrder(a), typeOrder(b));
        if (byType != 0) {
            return byType;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) {
                return Long.compare((Long) a, (Long) b);
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int typeOrder(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        if (value instanceof List) {
            return 5;
        }
        if (value instanceof Map) {
            return 6;
        }
        return 4;
    }
}
