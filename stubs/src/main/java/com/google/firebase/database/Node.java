// Stand-in helper for the Firebase Realtime Database: converts values to and from the stored tree.
package com.google.firebase.database;

import com.firebase.client.ServerValue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// A stored node is null, String, Long, Double, Boolean or a non-empty TreeMap (never changed once stored).
final class Node {
    private Node() {
    }

    /** Firebase key order: 32-bit integer keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static Integer asInt(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Object of(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Character || v instanceof Enum) return v.toString();
        if (v.equals(ServerValue.TIMESTAMP)) return System.currentTimeMillis();
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) put(m, String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                put(m, k, o.isNull(k) ? null : o.opt(k));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) put(m, "" + i, a.isNull(i) ? null : a.opt(i));
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object o : (Collection<?>) v) put(m, "" + i++, o);
        } else if (v instanceof Object[]) {
            Object[] a = (Object[]) v;
            for (int i = 0; i < a.length; i++) put(m, "" + i, a[i]);
        } else {
            try {
                for (Method g : v.getClass().getMethods()) {
                    String p = property(g);
                    if (p != null) put(m, p, g.invoke(v));
                }
                for (Field f : v.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) put(m, f.getName(), f.get(v));
                }
            } catch (Exception e) {
                throw new RuntimeException("Cannot store " + v.getClass().getName(), e);
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void put(Map<String, Object> m, String k, Object v) {
        Object n = of(v);
        if (n != null) m.put(k, n);
    }

    private static String property(Method g) {
        if (Modifier.isStatic(g.getModifiers()) || g.getParameterTypes().length != 0
                || g.getDeclaringClass() == Object.class || g.getReturnType() == void.class) return null;
        String n = g.getName();
        int at = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
        if (at == 0 || n.length() == at) return null;
        return Character.toLowerCase(n.charAt(at)) + n.substring(at + 1);
    }

    /** The node at path[from..]. */
    static Object get(Object node, List<String> path, int from) {
        for (int i = from; i < path.size() && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        }
        return node;
    }

    /** A new tree with path[i..] under node replaced by value (null removes; empty parents vanish). */
    @SuppressWarnings("unchecked")
    static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (node instanceof Map) m.putAll((Map<String, Object>) node);
        Object c = set(m.get(path.get(i)), path, i + 1, value);
        if (c == null) m.remove(path.get(i));
        else m.put(path.get(i), c);
        return m.isEmpty() ? null : m;
    }

    /** Plain Java value: Map, List, String, Long, Double, Boolean. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> m = (Map<?, ?>) node;
        int max = -1;
        for (Object k : m.keySet()) {
            Integer n = asInt((String) k);
            if (n == null || n < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, n);
        }
        if (max < 2 * m.size()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i <= max; i++) l.add(plain(m.get("" + i)));
            return l;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) r.put((String) e.getKey(), plain(e.getValue()));
        return r;
    }

    /** A plain value as an instance of type c (bean properties by setter or public field). */
    @SuppressWarnings("unchecked")
    static Object to(Object v, Class<?> c) throws Exception {
        if (v == null || c.isInstance(v)) {
            if (v == null && c.isPrimitive()) throw new IllegalArgumentException("null for " + c);
            return v;
        }
        if (c == String.class && !(v instanceof Map || v instanceof List)) return v.toString();
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Integer.class || c == int.class) return n.intValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (c == Short.class || c == short.class) return n.shortValue();
        }
        if ((c == Boolean.class || c == boolean.class) && v instanceof Boolean) return v;
        if (c.isEnum() && v instanceof String) return Enum.valueOf((Class<Enum>) c, (String) v);
        if (!(v instanceof Map) || c.isInterface() || c.isPrimitive() || c.getName().startsWith("java.")) {
            throw new IllegalArgumentException("Cannot convert " + v.getClass().getName() + " to " + c.getName());
        }
        Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        Object o = k.newInstance();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            String p = e.getKey();
            if (p.isEmpty()) continue;
            String s = "set" + Character.toUpperCase(p.charAt(0)) + p.substring(1);
            try {
                Method setter = null;
                for (Method mt : c.getMethods()) {
                    if (mt.getName().equals(s) && mt.getParameterTypes().length == 1) setter = mt;
                }
                if (setter != null) {
                    setter.invoke(o, to(e.getValue(), setter.getParameterTypes()[0]));
                } else {
                    Field f = c.getField(p);
                    f.set(o, to(e.getValue(), f.getType()));
                }
            } catch (Exception ignored) {
                // A property this class can't take (e.g. ChatMessage's serverTime map, stored as a number) is skipped.
            }
        }
        return o;
    }
}
