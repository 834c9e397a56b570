// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the stand-in's JSON
// tree (see FirebaseDatabase). Writes return real Tasks completed on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private final FirebaseDatabase db;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = Collections.unmodifiableList(path);
    }

    public DatabaseReference child(String childPath) {
        List<String> p = new ArrayList<>(path);
        p.addAll(Values.split(childPath));
        return new DatabaseReference(db, p);
    }

    /** A child with a new, unique, time-ordered key (nothing is written). */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Writes value (a POJO, map, list, String, number, Boolean) here; null deletes. */
    public Task<Void> setValue(Object value) {
        return db.write(Collections.singletonList(path), Collections.singletonList(Values.toNode(value)));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Keys are paths below this one ("orders/abc/order_status"); null values delete. One change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> nodes = new ArrayList<>();
        for (Map.Entry<String, Object> e : new TreeMap<>(update).entrySet()) {
            List<String> p = new ArrayList<>(path);
            p.addAll(Values.split(e.getKey()));
            paths.add(p);
            nodes.add(Values.toNode(e.getValue()));
        }
        return db.write(paths, nodes);
    }

    /** Nothing to do: the stand-in's data is always local. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(new FirebaseDatabase.Registration(path, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.addListener(new FirebaseDatabase.Registration(path, listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addListener(new FirebaseDatabase.Registration(path, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(path, listener);
    }
}
