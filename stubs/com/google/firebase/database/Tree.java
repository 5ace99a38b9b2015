// Stand-in for Firebase Realtime Database (in-memory, one tree per process), written from the app's calls.
// Nodes are String, Long, Double, Boolean or a TreeMap of children; a stored node is never changed,
// a write copies the maps along its path.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Tree {
    // Keys that look like 32-bit integers come first, in numeric order, then the rest as strings.
    private static final Comparator<String> ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = index(a), y = index(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return x != null ? -1 : y != null ? 1 : a.compareTo(b);
        }
    };
    private static Object root;
    private static final Map<ValueEventListener, List<String>> listeners = new LinkedHashMap<>();

    private static Integer index(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = node instanceof TreeMap ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<String, Object>(ORDER);
        putChild(map, path.get(i), put(map.get(path.get(i)), path, i + 1, value));
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object child) {
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
    }

    static synchronized void set(List<String> path, Object value) {
        Object old = root;
        root = put(root, path, 0, store(value));
        for (Map.Entry<ValueEventListener, List<String>> e : listeners.entrySet()) {
            if (!Objects.equals(get(old, e.getValue()), get(root, e.getValue()))) {
                post(e.getValue(), e.getKey(), false);
            }
        }
    }

    static synchronized void listen(List<String> path, ValueEventListener listener) {
        // One path is kept per listener, so adding the same listener at a second path silently
        // drops the first, whereas Firebase would report both.
        listeners.put(listener, path);
        post(path, listener, false);
    }

    static synchronized void unlisten(List<String> path, ValueEventListener listener) {
        listeners.remove(listener, path);
    }

    private static synchronized boolean listening(List<String> path, ValueEventListener listener) {
        return path.equals(listeners.get(listener));
    }

    static synchronized void post(final List<String> path, final ValueEventListener listener, final boolean once) {
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), get(root, path));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (once || listening(path, listener)) {
                    listener.onDataChange(snapshot);
                }
            }
        });
    }

    // A Java value as stored: whole numbers become Long, lists become children "0", "1", ...,
    // beans are read through their public getters; null and empty values remove the node.
    private static Object store(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return v instanceof Double || v instanceof Float ? (d == (long) d ? (Object) (long) d : (Object) d) : (Object) ((Number) v).longValue();
        }
        TreeMap<String, Object> map = new TreeMap<>(ORDER);
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                putChild(map, String.valueOf(e.getKey()), store(e.getValue()));
            }
        } else if (v instanceof List) {
            List<?> list = (List<?>) v;
            for (int i = 0; i < list.size(); i++) {
                putChild(map, String.valueOf(i), store(list.get(i)));
            }
        } else {
            // Only public getters are read; Firebase's bean mapping also reads public fields and
            // honours @Exclude and @PropertyName.
            for (Method getter : v.getClass().getMethods()) {
                String name = getter.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix > 0 && name.length() > prefix && getter.getParameterTypes().length == 0
                        && !Modifier.isStatic(getter.getModifiers()) && getter.getDeclaringClass() != Object.class) {
                    putChild(map, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), store(invoke(getter, v)));
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static Object invoke(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // A stored node as getValue() returns it: children become a HashMap, or an ArrayList when the
    // keys are "0", "1", ... in order.
    static Object plain(Object v) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<String, Object> map = (Map<String, Object>) v;
        int i = 0;
        boolean array = true;
        for (String key : map.keySet()) {
            // Only keys "0" to n-1 with none missing give a list; Firebase also returns a list,
            // with nulls in the gaps, when the keys are integers and more than half of the indexes
            // up to the largest are present.
            array &= key.equals(String.valueOf(i++));
        }
        if (array) {
            List<Object> list = new ArrayList<>();
            for (Object child : map.values()) {
                list.add(plain(child));
            }
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            result.put(e.getKey(), plain(e.getValue()));
        }
        return result;
    }

    // A stored node as the given type: numbers as the number type asked for, lists and maps from
    // children, beans through their public no-arg constructor and setters (or the field of the
    // same name when a property has no setter).
    static Object convert(Object v, Type type) {
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (v == null || c == Object.class) {
            return plain(v);
        }
        if (c == String.class) {
            // A number or Boolean is turned into its text here, whereas Firebase throws
            // DatabaseException when asked for a String.
            return c.cast(v instanceof Map ? v : v.toString());
        }
        if (c == int.class || c == Integer.class) {
            // A long outside the int range wraps silently here; Firebase throws DatabaseException.
            return ((Number) v).intValue();
        }
        if (c == long.class || c == Long.class) {
            return ((Number) v).longValue();
        }
        if (c == double.class || c == Double.class) {
            return ((Number) v).doubleValue();
        }
        if (c == float.class || c == Float.class) {
            return ((Number) v).floatValue();
        }
        if (c == boolean.class || c == Boolean.class) {
            // A node of the wrong kind fails here and below with ClassCastException, where
            // Firebase throws DatabaseException.
            return (Boolean) v;
        }
        Map<String, Object> map = (Map<String, Object>) v;
        if (c.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Object child : map.values()) {
                list.add(convert(child, argument(type, 0)));
            }
            return list;
        }
        if (c.isAssignableFrom(HashMap.class)) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                result.put(e.getKey(), convert(e.getValue(), argument(type, 1)));
            }
            return result;
        }
        try {
            Object bean = c.getConstructor().newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                String key = e.getKey();
                Method setter = setter(c, "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
                Field field = field(c, key);
                if (setter != null) {
                    invoke(setter, bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                } else if (field != null) {
                    // Any field, private included, is set when there is no setter; Firebase sets
                    // only public fields and logs a warning for properties it cannot map.
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Type argument(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    private static Method setter(Class<?> c, String name) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == 1) {
                return m;
            }
        }
        return null;
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                    return f;
                }
            }
        }
        return null;
    }
}
