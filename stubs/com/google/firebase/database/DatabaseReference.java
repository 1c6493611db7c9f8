/*
 * Stand-in for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase): a path in
 * the shared tree, with the reads and writes this app makes.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.split(path, pathString));
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        Map<List<String>, Object> update = new HashMap<>();
        update.put(path, value);
        db.write(update);
        return done(null);
    }

    public Task<Void> updateChildren(Map<String, Object> children) {
        Map<List<String>, Object> update = new HashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            update.put(FirebaseDatabase.split(path, e.getKey()), e.getValue());
        }
        db.write(update);
        return done(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public Task<DataSnapshot> get() {
        return done(new DataSnapshot(this, db.read(path)));
    }

    /**
     * Every task comes back already complete because writes apply at once, while Firebase
     * completes a write task only when the server confirms it.
     */
    private static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
