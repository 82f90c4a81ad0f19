/*
 * Stand-in for Firebase Realtime Database's FirebaseDatabase (not served by any registry): one
 * in-process JSON tree for the whole process. Other code in the same process (tests, the local
 * API stand-in) writes it with
 * FirebaseDatabase.getInstance().getReference("/a/b").setValue(value).
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tree is a map of maps whose leaves are Boolean, Long, Double or String (integral numbers are
 * kept as Long, lists as children "0", "1", ...; empty nodes do not exist). Listeners are told on
 * the main thread.
 */
public class FirebaseDatabase {

    private static final String TAG = "FirebaseDatabase";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Map<String, Object> root = new HashMap<>();
    private final List<ChildRegistration> childRegistrations = new ArrayList<>();
    private boolean persistenceEnabled;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Recorded only: the tree lives in memory either way.
     */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        // The flag only sits in this field and nothing reads it, and the call succeeds at any
        // time, unlike the real client, which keeps data on disk when persistence is on and throws
        // a DatabaseException if this is called after the instance has been used.
        persistenceEnabled = enabled;
    }

    public DatabaseReference getReference(String path) {
        // This stub accepts any path string. The real client throws a DatabaseException for a path
        // containing '.', '#', '$', '[' or ']'.
        return new DatabaseReference(this, Arrays.asList(segments(path)));
    }

    static String[] segments(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    /**
     * The key as a non-negative int if it is one ("0", "17"), else -1.
     */
    static int integerKey(String key) {
        if (key.isEmpty() || key.length() > 9 || (key.length() > 1 && key.charAt(0) == '0')) {
            return -1;
        }
        for (int i = 0; i < key.length(); i++) {
            if (!Character.isDigit(key.charAt(i))) {
                return -1;
            }
        }
        return Integer.parseInt(key);
    }

    synchronized Task<Void> write(List<String> path, Object value) {
        Object normalized = normalize(value);
        if (path.isEmpty()) {
            root.clear();
            if (normalized instanceof Map) {
                root.putAll(castNode(normalized));
            }
        } else {
            setAt(root, path, 0, normalized);
        }
        Log.d(TAG, "wrote /" + join(path));
        for (ChildRegistration registration : childRegistrations) {
            registration.refresh();
        }
        // The task is already complete when it is returned, and there is no server. In the real
        // client, the setValue task completes only once the server has confirmed the write.
        return Tasks.forResult(null);
    }

    /** Sets the value under node at path[index..]; returns whether node is now empty. */
    private static boolean setAt(Map<String, Object> node, List<String> path, int index, Object value) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
        } else {
            Object child = node.get(key);
            Map<String, Object> childNode = child instanceof Map ? castNode(child) : new HashMap<String, Object>();
            if (setAt(childNode, path, index + 1, value)) {
                node.remove(key);
            } else {
                node.put(key, childNode);
            }
        }
        return node.isEmpty();
    }

    synchronized void readOnce(Query query, final ValueEventListener listener) {
        Object value = read(query.path);
        if (value instanceof Map) {
            List<Map.Entry<String, Object>> children = orderedChildren(castNode(value), query.orderByChild);
            if (query.limitToLast > 0 && children.size() > query.limitToLast) {
                children = children.subList(children.size() - query.limitToLast, children.size());
            }
            Map<String, Object> ordered = new LinkedHashMap<>();
            for (Map.Entry<String, Object> child : children) {
                ordered.put(child.getKey(), child.getValue());
            }
            value = ordered;
        }
        final DataSnapshot snapshot = new DataSnapshot(lastKey(query.path), value);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    synchronized void listenToChildren(List<String> path, ChildEventListener listener) {
        ChildRegistration registration = new ChildRegistration(path, listener);
        childRegistrations.add(registration);
        registration.refresh();
    }

    synchronized void stopListening(ChildEventListener listener) {
        for (int i = childRegistrations.size() - 1; i >= 0; i--) {
            if (childRegistrations.get(i).listener == listener) {
                childRegistrations.remove(i);
            }
        }
    }

    /** A deep copy of the value at path, or null. */
    private Object read(List<String> path) {
        Object current = root;
        for (String key : path) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return copy(current);
    }

    private static List<Map.Entry<String, Object>> orderedChildren(Map<String, Object> node, final String orderByChild) {
        List<Map.Entry<String, Object>> children = new ArrayList<>(node.entrySet());
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                if (orderByChild != null) {
                    int byValue = compareValues(childValue(a.getValue(), orderByChild), childValue(b.getValue(), orderByChild));
                    if (byValue != 0) {
                        return byValue;
                    }
                }
                return compareKeys(a.getKey(), b.getKey());
            }
        });
        return children;
    }

    private static Object childValue(Object node, String childKey) {
        return node instanceof Map ? ((Map<?, ?>) node).get(childKey) : null;
    }

    /** Integer keys first, by value; then the other keys as strings. */
    private static int compareKeys(String a, String b) {
        int indexA = integerKey(a);
        int indexB = integerKey(b);
        if (indexA >= 0 && indexB >= 0) {
            return Integer.compare(indexA, indexB);
        }
        if (indexA >= 0 || indexB >= 0) {
            return indexA >= 0 ? -1 : 1;
        }
        return a.compareTo(b);
    }

    /** null, false, true, numbers, strings, nodes. */
    private static int compareValues(Object a, Object b) {
        int byType = Integer.compare(typeOrder(a), typeOrder(b));
        if (byType != 0) {
            return byType;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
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
        return 4;
    }

    private static Object normalize(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if ((value instanceof Double || value instanceof Float) && number.doubleValue() != Math.rint(number.doubleValue())) {
                return number.doubleValue();
            }
            return number.longValue();
        }
        if (value instanceof Map || value instanceof List) {
            Map<String, Object> node = new HashMap<>();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putChild(node, String.valueOf(entry.getKey()), normalize(entry.getValue()));
                }
            } else {
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    putChild(node, String.valueOf(i), normalize(list.get(i)));
                }
            }
            return node.isEmpty() ? null : node;
        }
        // Any other object, such as a plain Java bean, is rejected here. The real client
        // serializes a bean's public fields and getters into a node.
        throw new IllegalArgumentException("Unsupported value type " + value.getClass().getName());
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        if (value != null) {
            node.put(key, value);
        }
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castNode(Object node) {
        return (Map<String, Object>) node;
    }

    private static String lastKey(List<String> path) {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    private static String join(List<String> path) {
        StringBuilder builder = new StringBuilder();
        for (String key : path) {
            builder.append(builder.length() == 0 ? "" : "/").append(key);
        }
        return builder.toString();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * One child listener: keeps the children it last saw and tells the listener what was added,
     * changed or removed since.
     */
    private final class ChildRegistration {

        private final List<String> path;
        private final ChildEventListener listener;
        private Map<String, Object> lastChildren = new HashMap<>();

        ChildRegistration(List<String> path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }

        /** Called with the tree's lock held. */
        void refresh() {
            Object value = read(path);
            Map<String, Object> children = value instanceof Map ? castNode(value) : new HashMap<String, Object>();
            String previousKey = null;
            for (Map.Entry<String, Object> lastChild : orderedChildren(lastChildren, null)) {
                if (!children.containsKey(lastChild.getKey())) {
                    final DataSnapshot removed = new DataSnapshot(lastChild.getKey(), lastChild.getValue());
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildRemoved(removed);
                        }
                    });
                }
            }
            for (Map.Entry<String, Object> child : orderedChildren(children, null)) {
                final boolean added = !lastChildren.containsKey(child.getKey());
                if (added || !child.getValue().equals(lastChildren.get(child.getKey()))) {
                    final DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                    final String previous = previousKey;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (added) {
                                listener.onChildAdded(snapshot, previous);
                            } else {
                                listener.onChildChanged(snapshot, previous);
                            }
                        }
                    });
                }
                previousKey = child.getKey();
            }
            lastChildren = children;
        }
    }
}
