/*
 * Stand-in for Firebase Realtime Database, which is not served here. One in-process tree shared
 * by the whole process, with only the members this app calls: writes apply at once, and events
 * and task results reach their listeners on the main looper, as Firebase delivers them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Keys that are 32-bit integers come first, in numeric order; then the others as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer ia = asInt(a), ib = asInt(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final TreeMap<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(new ArrayList<>(), path));
    }

    /**
     * Segments are split on slashes and empty ones are dropped, with no check on their characters,
     * while Firebase throws a DatabaseException for a path that holds '.', '#', '$', '[' or ']'.
     */
    static List<String> split(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String part : path.split("/")) if (!part.isEmpty()) out.add(part);
        return out;
    }

    private static Integer asInt(String s) {
        try {
            return s.matches("-?\\d{1,10}") ? Integer.valueOf(s) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- the tree ----

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(Map<List<String>, Object> updates) {
        for (Map.Entry<List<String>, Object> e : updates.entrySet()) {
            List<String> path = e.getKey();
            Object value = toNode(e.getValue());
            if (path.isEmpty()) {
                root.clear();
                if (value instanceof Map) root.putAll((Map<String, Object>) value);
                continue;
            }
            List<Map<String, Object>> parents = new ArrayList<>();
            Map<String, Object> node = root;
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object next = node.get(key);
                if (!(next instanceof Map)) {
                    if (value == null) { node = null; break; }
                    next = new TreeMap<String, Object>(KEY_ORDER);
                    node.put(key, next);
                }
                node = (Map<String, Object>) next;
            }
            if (node == null) continue;
            String last = path.get(path.size() - 1);
            if (value == null) node.remove(last); else node.put(last, value);
            // Emptied parents disappear, as they do in Firebase.
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
        }
        for (Registration r : registrations) r.refresh();
    }

    /**
     * The first 8 characters encode the time in milliseconds, as Firebase's push IDs do. The last
     * 12 come from a process-wide counter, while Firebase uses random characters there.
     */
    String pushKey() {
        long now = System.currentTimeMillis();
        long count;
        synchronized (this) { count = ++pushCount; }
        StringBuilder key = new StringBuilder();
        for (int i = 7; i >= 0; i--) key.append(PUSH_CHARS.charAt((int) ((now >> (6 * i)) & 63)));
        for (int i = 11; i >= 0; i--) key.append(PUSH_CHARS.charAt((int) ((count >> (6 * i)) & 63)));
        return key.toString();
    }

    // ---- listeners ----

    void register(Query query, Object listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        if (!once) registrations.add(r);
        main.post(r::start);
    }

    void unregister(Query query, Object listener) {
        for (Registration r : registrations) {
            if (r.listener == listener && r.query.path.equals(query.path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    private class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        boolean active = true;
        boolean started;
        Object last;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        void start() {
            if (!active) return;
            synchronized (FirebaseDatabase.this) {
                started = true;
                last = query.evaluate();
            }
            if (listener instanceof ValueEventListener) {
                ((ValueEventListener) listener).onDataChange(new DataSnapshot(query.ref(), last));
            } else {
                diff(null, last);
            }
        }

        void refresh() {
            if (!started) return;
            Object now = query.evaluate();
            if (Objects.equals(now, last)) return;
            Object before = last;
            last = now;
            main.post(() -> {
                if (!active) return;
                if (listener instanceof ValueEventListener) {
                    ((ValueEventListener) listener).onDataChange(new DataSnapshot(query.ref(), now));
                } else {
                    diff(before, now);
                }
            });
        }

        /**
         * Only added, changed and removed events are reported here, and onChildMoved is never
         * called. Firebase calls onChildMoved when a child's position in the query order changes.
         */
        private void diff(Object before, Object now) {
            ChildEventListener l = (ChildEventListener) listener;
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : new HashMap<>();
            Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : new HashMap<>();
            for (Map.Entry<?, ?> e : old.entrySet()) {
                if (!cur.containsKey(e.getKey())) {
                    l.onChildRemoved(new DataSnapshot(query.ref().child((String) e.getKey()), e.getValue()));
                }
            }
            String previous = null;
            for (Map.Entry<?, ?> e : cur.entrySet()) {
                String key = (String) e.getKey();
                DataSnapshot child = new DataSnapshot(query.ref().child(key), e.getValue());
                if (!old.containsKey(key)) l.onChildAdded(child, previous);
                else if (!Objects.equals(old.get(key), e.getValue())) l.onChildChanged(child, previous);
                previous = key;
            }
        }
    }

    // ---- values: what is stored, and how it is read back ----

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = node instanceof TreeMap ? new TreeMap<>(KEY_ORDER) : new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    /** Turns what the app writes into a stored node; null, empty lists and empty maps are none. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Character || value instanceof Enum) return value.toString();
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) putNode(node, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) putNode(node, String.valueOf(i++), item);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) putNode(node, String.valueOf(i), Array.get(value, i));
        } else {
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    putNode(node, f.getName(), f.get(value));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putNode(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) node.put(key, child);
    }

    /** A node as plain Java values: maps, lists (for keys 0..n-1), String, Long, Double, Boolean. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = arrayMax(map);
        if (max >= 0) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(toPlain(map.get(String.valueOf(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), toPlain(e.getValue()));
        return out;
    }

    /** The highest index of a node stored as a list (keys 0..n-1, few gaps), else -1. */
    private static int arrayMax(Map<?, ?> map) {
        int max = -1;
        for (Object k : map.keySet()) {
            Integer i = asInt((String) k);
            if (i == null || i < 0) return -1;
            max = Math.max(max, i);
        }
        return max < 2 * map.size() ? max : -1;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object node, Type type) {
        if (node == null) return null;
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (raw == Object.class) return toPlain(node);
        if (raw == String.class) {
            if (node instanceof String) return node;
            throw fail(node, raw);
        }
        if (raw == Boolean.class || raw == boolean.class) {
            if (node instanceof Boolean) return node;
            throw fail(node, raw);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(node instanceof Number)) throw fail(node, raw);
            Number n = (Number) node;
            if (raw == Long.class || raw == long.class) return n.longValue();
            // A Long outside the int range wraps silently here, while Firebase throws a
            // DatabaseException for a value outside the 32-bit range.
            if (raw == Integer.class || raw == int.class) return n.intValue();
            if (raw == Double.class || raw == double.class) return n.doubleValue();
            if (raw == Float.class || raw == float.class) return n.floatValue();
            if (raw == Short.class || raw == short.class) return n.shortValue();
            return n;
        }
        if (List.class.isAssignableFrom(raw) || raw == Collection.class) {
            if (!(node instanceof Map)) throw fail(node, raw);
            Type item = args.length > 0 ? args[0] : Object.class;
            Map<?, ?> map = (Map<?, ?>) node;
            int max = arrayMax(map);
            List<Object> list = new ArrayList<>();
            if (max >= 0) {
                for (int i = 0; i <= max; i++) list.add(convert(map.get(String.valueOf(i)), item));
            } else {
                for (Object child : map.values()) list.add(convert(child, item));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(node instanceof Map)) throw fail(node, raw);
            Type item = args.length > 1 ? args[1] : Object.class;
            Map out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put(e.getKey(), convert(e.getValue(), item));
            return out;
        }
        // Beans get only their public non-final fields set, while Firebase's mapper also calls
        // public setters.
        if (!(node instanceof Map)) throw fail(node, raw);
        try {
            Constructor<?> c = raw.getDeclaredConstructor();
            c.setAccessible(true);
            Object bean = c.newInstance();
            for (Field f : raw.getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                Object child = ((Map<?, ?>) node).get(f.getName());
                if (child != null) f.set(bean, convert(child, f.getGenericType()));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + raw.getName() + " does not define a no-argument constructor", e);
        }
    }

    /**
     * Conversion failures are IllegalArgumentException here, while Firebase throws a
     * DatabaseException with the same message text.
     */
    private static IllegalArgumentException fail(Object node, Class<?> to) {
        return new IllegalArgumentException("Failed to convert value of type " + node.getClass().getName() + " to " + to.getSimpleName());
    }

    /** Firebase's order of child values: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        // Two objects compare as equal here, while Firebase sorts objects by key.
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }
}
