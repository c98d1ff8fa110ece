// Stand-in for the Realtime Database Query: key order and limitToLast over the in-memory tree.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final int limitLast;

    Query(FirebaseDatabase db, List<String> path, int limitLast) {
        this.db = db;
        this.path = path;
        this.limitLast = limitLast;
    }

    public Query orderByKey() {
        return new Query(db, path, limitLast);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, limit);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot s = snapshot(view(db.root()));
        FirebaseDatabase.post(() -> listener.onDataChange(s));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(new Registration(listener));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(new Registration(listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }

    private Object view(Object root) {
        Object n = Node.get(root, path, 0);
        if (limitLast <= 0 || !(n instanceof TreeMap) || ((TreeMap<?, ?>) n).size() <= limitLast) return n;
        TreeMap<String, Object> m = new TreeMap<>(Node.KEYS);
        for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) n).descendingMap().entrySet()) {
            if (m.size() == limitLast) break;
            m.put(e.getKey(), e.getValue());
        }
        return m;
    }

    private DataSnapshot snapshot(Object node) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), node);
    }

    /** A listener with the last state it was told about; update() posts the events for a change. */
    final class Registration {
        final Object listener;
        volatile boolean active = true;
        private Object last;
        private boolean told;

        Registration(Object listener) {
            this.listener = listener;
        }

        void update(Object root) {
            Object now = view(root);
            if (told && Objects.equals(now, last)) return;
            if (listener instanceof ValueEventListener) {
                final DataSnapshot s = snapshot(now);
                post(() -> ((ValueEventListener) listener).onDataChange(s));
            } else {
                final ChildEventListener l = (ChildEventListener) listener;
                SortedMap<String, Object> before = children(last), after = children(now);
                for (final Map.Entry<String, Object> e : before.entrySet()) {
                    if (!after.containsKey(e.getKey())) {
                        post(() -> l.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue())));
                    }
                }
                String prev = null;
                for (Map.Entry<String, Object> e : after.entrySet()) {
                    final DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                    final String p = prev;
                    if (!before.containsKey(e.getKey())) post(() -> l.onChildAdded(s, p));
                    prev = e.getKey();
                }
                prev = null;
                for (Map.Entry<String, Object> e : after.entrySet()) {
                    final DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                    final String p = prev;
                    Object old = before.get(e.getKey());
                    if (old != null && !old.equals(e.getValue())) post(() -> l.onChildChanged(s, p));
                    prev = e.getKey();
                }
            }
            last = now;
            told = true;
        }

        @SuppressWarnings("unchecked")
        private SortedMap<String, Object> children(Object node) {
            return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>(Node.KEYS);
        }

        private void post(final Runnable r) {
            FirebaseDatabase.post(() -> {
                if (active) r.run();
            });
        }
    }
}
