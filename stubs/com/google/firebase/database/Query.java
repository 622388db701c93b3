/*
 * Stand-in for Firebase Realtime Database's query (see FirebaseDatabase): a path, and optionally
 * the children whose child orderKey equals a value.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase database;
    /** "/" for the root, else "/a/b/". */
    final String path;
    private final String orderKey;
    private final Object equalValue;

    Query(FirebaseDatabase database, String path, String orderKey, Object equalValue) {
        this.database = database;
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    /**
     * In this stub the key only picks which child equalTo compares, and results are never sorted
     * by it; Firebase also orders the children by that child's value.
     */
    public Query orderByChild(String key) {
        return new Query(database, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderKey, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.deliver(snapshot(), listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    DataSnapshot snapshot() {
        Object value = database.read(path);
        if (equalValue != null && value instanceof Map) {
            Map<String, Object> kept = new TreeMap<>();
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                if (child.getValue() instanceof Map && equalValue.equals(((Map<?, ?>) child.getValue()).get(orderKey))) {
                    kept.put((String) child.getKey(), child.getValue());
                }
            }
            value = kept.isEmpty() ? null : kept;
        }
        String[] names = FirebaseDatabase.names(path);
        return new DataSnapshot(names.length == 0 ? null : names[names.length - 1], value);
    }
}
