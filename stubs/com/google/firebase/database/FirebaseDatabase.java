// Stand-in for Firebase Realtime Database: one JSON tree in memory (optionally loaded from and
// saved to the JSON file named by the system property "novelseeds.db.file"), its listeners,
// and time-ordered push keys. Listener calls and write completions are posted to the main
// looper, so they happen after the call that caused them returns. Test-facing: reset(),
// readNow(path), denyWrites(deny).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    public static final String FILE_PROPERTY = "novelseeds.db.file";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final File file;
    private final List<Registration> registrations = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final int[] lastRandom = new int[12];
    private long lastPushTime = -1;
    private Object root;
    private boolean writesDenied;

    private FirebaseDatabase() {
        String path = System.getProperty(FILE_PROPERTY);
        file = path == null || path.isEmpty() ? null : new File(path);
        if (file != null && file.length() > 0) {
            try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                root = Values.fromJson(JsonParser.parseReader(r));
            } catch (IOException | RuntimeException e) {
                throw new DatabaseException("Can't read " + file, e);
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Values.split(path));
    }

    /** For tests: empties the tree (and its file) and drops every listener. */
    public synchronized void reset() {
        registrations.clear();
        root = null;
        writesDenied = false;
        save();
    }

    /** For tests: as the server's security rules would, rejects every write until reset. */
    public synchronized void denyWrites(boolean deny) {
        writesDenied = deny;
    }

    /** For tests: the data at path now, without waiting for the main looper. */
    public synchronized DataSnapshot readNow(String path) {
        List<String> p = Values.split(path);
        return new DataSnapshot(p.isEmpty() ? null : p.get(p.size() - 1), Values.get(root, p));
    }

    // ---- writes ----

    /** Applies every (path, node) change as one change, then notifies listeners once. */
    Task<Void> write(List<List<String>> paths, List<Object> nodes) {
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        Handler main = new Handler(Looper.getMainLooper());
        synchronized (this) {
            // A denied write changes nothing and fires no listener. Firebase instead applies a
            // write locally, notifies listeners, and reverts it when the server refuses.
            if (writesDenied) {
                main.post(() -> done.setException(new DatabaseException("Permission denied")));
                return done.getTask();
            }
            for (int i = 0; i < paths.size(); i++) root = Values.with(root, paths.get(i), 0, nodes.get(i));
            save();
        }
        main.post(this::dispatch);
        // The Task succeeds on the main looper right after the listeners have been updated, with
        // no server round trip. Firebase completes it only once the server confirms the write.
        main.post(() -> done.setResult(null));
        return done.getTask();
    }

    private void save() {
        if (file == null) return;
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) dir.mkdirs();
            try (Writer w = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(root == null ? Values.newMap(null) : root, w);
            }
        } catch (IOException e) {
            throw new DatabaseException("Can't write " + file, e);
        }
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i < 0) now = lastPushTime + 1;
            else lastRandom[i]++;
        }
        if (now > lastPushTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
            lastPushTime = now;
        }
        char[] key = new char[20];
        long t = lastPushTime;
        for (int i = 7; i >= 0; i--, t >>>= 6) key[i] = PUSH_CHARS.charAt((int) (t & 63));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }

    // ---- listeners ----

    static final class Registration {
        final List<String> path;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        boolean started;
        Object last;

        Registration(List<String> path, ValueEventListener value, ChildEventListener child, boolean once) {
            this.path = path;
            this.value = value;
            this.child = child;
            this.once = once;
        }
    }

    void addListener(Registration r) {
        synchronized (this) {
            registrations.add(r);
        }
        new Handler(Looper.getMainLooper()).post(this::dispatch);
    }

    synchronized void removeListener(List<String> path, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.path.equals(path) && (r.value == listener || r.child == listener)) registrations.remove(i);
        }
    }

    private synchronized boolean active(Registration r) {
        return registrations.contains(r);
    }

    /** Brings every listener up to date with the tree: first delivery, or what changed since. */
    @SuppressWarnings("unchecked")
    private void dispatch() {
        List<Registration> regs;
        synchronized (this) {
            regs = new ArrayList<>(registrations);
        }
        // Listeners run in the order they were registered, so a value listener added before a
        // child listener hears of a change first. Firebase raises value events after the child
        // events of the same change.
        for (Registration r : regs) {
            Object now;
            synchronized (this) {
                if (!registrations.contains(r)) continue;
                now = Values.get(root, r.path);
            }
            if (r.started && Objects.equals(r.last, now)) continue;
            Object before = r.started ? r.last : null;
            r.started = true;
            r.last = now;
            String key = r.path.isEmpty() ? null : r.path.get(r.path.size() - 1);
            if (r.value != null) {
                if (r.once) {
                    synchronized (this) {
                        registrations.remove(r);
                    }
                }
                r.value.onDataChange(new DataSnapshot(key, now));
                continue;
            }
            Map<String, Object> old = before instanceof Map ? (Map<String, Object>) before : Values.newMap(null);
            Map<String, Object> cur = now instanceof Map ? (Map<String, Object>) now : Values.newMap(null);
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (!cur.containsKey(e.getKey()) && active(r)) {
                    r.child.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : cur.entrySet()) {
                Object was = old.get(e.getKey());
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                if (!active(r)) break;
                if (was == null) r.child.onChildAdded(s, previous);
                else if (!was.equals(e.getValue())) r.child.onChildChanged(s, previous);
                previous = e.getKey();
            }
        }
    }
}
