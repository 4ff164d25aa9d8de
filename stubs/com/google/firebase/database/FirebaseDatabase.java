// Stand-in for Firebase Realtime Database (not served here): one in-memory JSON tree per running app.
// Writes from any reference reach the child and value listeners of every path they touch; callbacks
// come on the main looper, as the real client delivers them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Never calls onCancelled, which the real client uses to report a listener the server rejects,
 * such as by its security rules.
 */
public class FirebaseDatabase {
    private TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private long lastPushTime;
    private long pushCounter;

    public static FirebaseDatabase getInstance() {
        return FirebaseApp.service(FirebaseDatabase.class, FirebaseDatabase::new);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    /** A key that sorts after every key pushed before it. */
    synchronized String nextPushKey() {
        // Keys are hex time plus a counter, unlike the real client's 20-character keys of time and
        // random characters; both sort in push order.
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        return String.format("-%011x%08x", lastPushTime, ++pushCounter);
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(List<String> path, Object value) {
        Object stored = normalize(value);
        if (path.isEmpty()) {
            root = stored instanceof TreeMap ? (TreeMap<String, Object>) stored : new TreeMap<>();
        } else {
            List<TreeMap<String, Object>> parents = new ArrayList<>();
            TreeMap<String, Object> node = root;
            for (int i = 0; i < path.size() - 1; i++) {
                parents.add(node);
                Object next = node.get(path.get(i));
                if (!(next instanceof TreeMap)) {
                    if (stored == null) { node = null; break; }
                    next = new TreeMap<String, Object>();
                    node.put(path.get(i), next);
                }
                node = (TreeMap<String, Object>) next;
            }
            if (node != null) {
                String key = path.get(path.size() - 1);
                if (stored == null) node.remove(key); else node.put(key, stored);
                // A node left without children no longer exists.
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    parents.get(i).remove(path.get(i));
                    node = parents.get(i);
                }
            }
        }
        for (Registration registration : new ArrayList<>(registrations)) registration.refresh();
    }

    synchronized void addChildListener(List<String> path, int limit, ChildEventListener listener) {
        Registration registration = new Registration(path, limit, listener);
        registrations.add(registration);
        registration.refresh();
    }

    synchronized void addValueListener(List<String> path, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(path, 0, listener);
        registration.once = once;
        Object value = read(path);
        if (!once) {
            registrations.add(registration);
            registration.lastValue = value;
        }
        post(registration, () -> listener.onDataChange(new DataSnapshot(new DatabaseReference(this, path), value)));
    }

    synchronized void removeListener(List<String> path, Object listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    private void post(Registration registration, Runnable callback) {
        mainThread.post(() -> {
            if (registration.once || registrations.contains(registration)) callback.run();
        });
    }

    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) map.put(String.valueOf(entry.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        return value;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) map.put((String) entry.getKey(), copy(entry.getValue()));
        return map;
    }

    private final class Registration {
        final List<String> path;
        final int limit;
        final Object listener;
        TreeMap<String, Object> lastChildren = new TreeMap<>();
        Object lastValue;
        boolean once;

        Registration(List<String> path, int limit, Object listener) {
            this.path = path;
            this.limit = limit;
            this.listener = listener;
        }

        /** Compares the listened path with what the listener last saw and reports the difference. */
        @SuppressWarnings("unchecked")
        void refresh() {
            Object now = read(path);
            if (listener instanceof ValueEventListener) {
                if (Objects.equals(now, lastValue)) return;
                lastValue = now;
                ValueEventListener valueListener = (ValueEventListener) listener;
                post(this, () -> valueListener.onDataChange(new DataSnapshot(new DatabaseReference(FirebaseDatabase.this, path), now)));
                return;
            }
            TreeMap<String, Object> children = now instanceof TreeMap ? (TreeMap<String, Object>) now : new TreeMap<>();
            while (limit > 0 && children.size() > limit) children.pollFirstEntry();
            ChildEventListener childListener = (ChildEventListener) listener;
            for (Map.Entry<String, Object> old : lastChildren.entrySet()) {
                if (!children.containsKey(old.getKey())) {
                    DataSnapshot snapshot = snapshot(old.getKey(), old.getValue());
                    post(this, () -> childListener.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                DataSnapshot snapshot = snapshot(entry.getKey(), entry.getValue());
                String previousKey = previous;
                if (!lastChildren.containsKey(entry.getKey())) {
                    post(this, () -> childListener.onChildAdded(snapshot, previousKey));
                } else if (!Objects.equals(lastChildren.get(entry.getKey()), entry.getValue())) {
                    post(this, () -> childListener.onChildChanged(snapshot, previousKey));
                }
                previous = entry.getKey();
            }
            lastChildren = children;
        }

        private DataSnapshot snapshot(String key, Object value) {
            List<String> childPath = new ArrayList<>(path);
            childPath.add(key);
            return new DataSnapshot(new DatabaseReference(FirebaseDatabase.this, childPath), value);
        }
    }
}
