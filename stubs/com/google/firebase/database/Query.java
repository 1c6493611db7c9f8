/*
 * Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): ordered, filtered and
 * limited views of a node, with the listener calls this app makes.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final Object equalTo;
    private final int limitLast;

    Query(FirebaseDatabase db, List<String> path, String orderBy, Object equalTo, int limitLast) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.limitLast = limitLast;
    }

    DatabaseReference ref() {
        return new DatabaseReference(db, path);
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, equalTo, limitLast);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value, limitLast);
    }

    /**
     * A limit of zero or less means no limit in this stub, and a repeated call just replaces it;
     * Firebase throws for both.
     */
    public Query limitToLast(int limit) {
        return new Query(db, path, orderBy, equalTo, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.register(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(this, listener);
    }

    /** The node's data as this query sees it: children ordered by the child value, then key. */
    Object evaluate() {
        Object node = db.read(path);
        if (orderBy == null || !(node instanceof Map)) return node;
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            @SuppressWarnings("unchecked") Map.Entry<String, Object> entry = (Map.Entry<String, Object>) e;
            if (equalTo == null || Objects.equals(equalTo, childValue(entry.getValue()))) entries.add(entry);
        }
        entries.sort((a, b) -> {
            int c = FirebaseDatabase.compareValues(childValue(a.getValue()), childValue(b.getValue()));
            return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        if (limitLast > 0 && entries.size() > limitLast) entries = entries.subList(entries.size() - limitLast, entries.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), e.getValue());
        return out.isEmpty() ? null : out;
    }

    private Object childValue(Object child) {
        Object v = child;
        for (String key : FirebaseDatabase.split(new ArrayList<>(), orderBy)) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(key) : null;
        }
        // A child value that is itself a map counts as null here, sorting and matching like a
        // missing value, whereas Firebase orders such objects after all other values.
        return v instanceof Map ? null : v;
    }
}
