// Stand-in for the Realtime Database snapshot: an immutable node of the in-memory tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    /**
     * Keys with '.', '#', '$', '[' or ']' pass here; Firebase throws DatabaseException.
     */
    public DataSnapshot child(String path) {
        List<String> p = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) p.add(s);
        }
        return new DataSnapshot(p.isEmpty() ? key : p.get(p.size() - 1), Node.get(node, p, 0));
    }

    public Iterable<DataSnapshot> getChildren() {
        if (!(node instanceof Map)) return Collections.emptyList();
        List<DataSnapshot> l = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) l.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        return l;
    }

    /** Map, List, String, Long, Double or Boolean; null when there is no data. */
    public Object getValue() {
        return Node.plain(node);
    }

    /**
     * Failed conversion throws plain RuntimeException; Firebase throws DatabaseException.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        try {
            return (T) Node.to(Node.plain(node), valueType);
        } catch (Exception e) {
            throw new RuntimeException("Cannot read " + key + " as " + valueType.getName(), e);
        }
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
