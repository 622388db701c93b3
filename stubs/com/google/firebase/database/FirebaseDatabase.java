/*
 * Stand-in for Firebase Realtime Database, which no registry here serves: one in-memory tree for
 * the whole process, nothing stored across runs. As with the real client, listeners are called
 * later on the main looper, and a persistent listener again after each write at, under or above
 * its path.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final AtomicLong pushCount = new AtomicLong(System.currentTimeMillis() << 16);
    private final Map<ValueEventListener, Query> listeners = new LinkedHashMap<>();
    /** null, a value, or a Map of the children by key. */
    private Object root;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "/");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    String pushKey() {
        // Keys are "-" plus 16 hex digits, unlike Firebase's 20-character push ids; both sort by
        // creation.
        return String.format("-%016x", pushCount.incrementAndGet());
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String name : names(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(name) : null;
        }
        return copy(node);
    }

    synchronized void write(String path, Object value) {
        root = put(root, names(path), 0, value);
        for (Map.Entry<ValueEventListener, Query> listener : listeners.entrySet()) {
            String listened = listener.getValue().path;
            if (listened.startsWith(path) || path.startsWith(listened)) {
                deliver(listener.getValue().snapshot(), listener.getKey());
            }
        }
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        listeners.put(listener, query);
        deliver(query.snapshot(), listener);
    }

    synchronized void unlisten(ValueEventListener listener) {
        listeners.remove(listener);
    }

    void deliver(final DataSnapshot snapshot, final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    static String[] names(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] names, int i, Object value) {
        if (i == names.length) {
            return copy(value);
        }
        // Keys sort as plain strings, unlike Firebase, which orders integer keys numerically and
        // first.
        Map<String, Object> children = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(children.get(names[i]), names, i + 1, value);
        if (child == null) {
            children.remove(names[i]);
        } else {
            children.put(names[i], child);
        }
        return children.isEmpty() ? null : children;
    }

    /** A deep copy in which empty nodes are gone, as the real tree keeps none. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> children = new TreeMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
            Object copied = copy(child.getValue());
            if (copied != null) {
                children.put(String.valueOf(child.getKey()), copied);
            }
        }
        return children.isEmpty() ? null : children;
    }
}
