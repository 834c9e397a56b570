// Stand-in helper for the Firebase Realtime Database stand-in: the JSON tree's nodes and the
// conversion of Java values (POJOs by bean properties, maps, lists, scalars) to and from them.
// A node is null (absent), a String, Long, Double, Boolean, or a TreeMap<String, Object> in
// Firebase's key order. Maps are never changed once stored, so snapshots can share them.
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    private Values() {
    }

    /** Firebase's key order: keys that are 32-bit integers first, by value; then the rest as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null) return ia.compareTo(ib);
            if (ia != null) return -1;
            if (ib != null) return 1;
            return a.compareTo(b);
        }
    };

    static Integer asInt(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }

    static TreeMap<String, Object> newMap(Map<String, Object> from) {
        TreeMap<String, Object> m = new TreeMap<>(KEYS);
        if (from != null) m.putAll(from);
        return m;
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        if (path == null) return out;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) out.add(part);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** A copy of node with value at path (null deletes); empty maps disappear. */
    @SuppressWarnings("unchecked")
    static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = newMap(node instanceof Map ? (Map<String, Object>) node : null);
        String key = path.get(i);
        Object child = with(m.get(key), path, i + 1, value);
        if (child == null) m.remove(key);
        else m.put(key, child);
        return m.isEmpty() ? null : m;
    }

    // ---- Java value -> node ----

    @SuppressWarnings("unchecked")
    static Object toNode(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double) {
            double d = (Double) o;
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        TreeMap<String, Object> m = newMap(null);
        if (o instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) o).entrySet()) {
                // Firebase rejects maps whose keys aren't strings, but this stub turns any key
                // into text with String.valueOf and stores the entry.
                put(m, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<Object>) o) {
                put(m, Integer.toString(i++), item);
            }
        } else {
            Bean bean = Bean.of(o.getClass());
            try {
                for (Map.Entry<String, Method> e : bean.getters.entrySet()) {
                    put(m, e.getKey(), e.getValue().invoke(o));
                }
                for (Map.Entry<String, Field> e : bean.fields.entrySet()) {
                    if (!m.containsKey(e.getKey())) put(m, e.getKey(), e.getValue().get(o));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Can't serialize " + o.getClass().getName(), e);
            }
        }
        return m.isEmpty() ? null : m;
    }

    private static void put(Map<String, Object> m, String key, Object value) {
        Object node = toNode(value);
        if (node != null) m.put(key, node);
    }

    // ---- node -> Java value ----

    /** What getValue() gives: Map, List, String, Long, Double or Boolean, as Firebase does. */
    @SuppressWarnings("unchecked")
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = (Map<String, Object>) node;
        int max = -1;
        for (String k : m.keySet()) {
            Integer i = asInt(k);
            if (i == null || i < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, i);
        }
        if (max < 2 * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(plain(m.get(Integer.toString(i))));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object node, Type type) {
        Class<?> raw = raw(type);
        if (node == null) return null;
        if (raw == Object.class) return plain(node);
        // Firebase gives a String only from a String node and throws for numbers and booleans, but
        // this stub returns any scalar's toString().
        if (raw == String.class) {
            if (node instanceof Map) throw cannot(node, raw);
            return node.toString();
        }
        if (raw == Boolean.class) {
            if (node instanceof Boolean) return node;
            throw cannot(node, raw);
        }
        // Primitive targets such as int, long or boolean match neither Boolean.class nor
        // Number.class, so they fail at the map check below, unlike Firebase, which fills
        // primitive properties.
        if (Number.class.isAssignableFrom(raw)) {
            if (!(node instanceof Number)) throw cannot(node, raw);
            Number n = (Number) node;
            if (raw == Long.class) return n.longValue();
            // Firebase throws when a number is outside the int range, but intValue() here
            // truncates silently: 4294967297 becomes 1.
            if (raw == Integer.class) return n.intValue();
            if (raw == Double.class) return n.doubleValue();
            throw cannot(node, raw);
        }
        if (!(node instanceof Map)) throw cannot(node, raw);
        Map<String, Object> m = (Map<String, Object>) node;
        // Firebase reads a List only from an array-like node and puts null in its gaps, but this
        // stub takes the values of any map in key order and skips gaps.
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> out = raw.isAssignableFrom(ArrayList.class) ? new ArrayList<Object>() : (Collection) create(raw);
            for (Object v : m.values()) out.add(convert(v, arg(type, 0)));
            return out;
        }
        Object bean = create(raw);
        Bean b = Bean.of(raw);
        try {
            for (Map.Entry<String, Object> e : m.entrySet()) {
                Method setter = b.setters.get(e.getKey());
                Field field = b.fields.get(e.getKey());
                if (setter != null) setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                else if (field != null) field.set(bean, convert(e.getValue(), field.getGenericType()));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Can't set a property of " + raw.getName(), e);
        }
        return bean;
    }

    private static DatabaseException cannot(Object node, Class<?> type) {
        return new DatabaseException("Can't convert object of type " + node.getClass().getName()
                + " to type " + type.getName());
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return raw(((ParameterizedType) t).getRawType());
        return Object.class;
    }

    private static Type arg(Type t, int i) {
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (i < args.length) return args[i];
        }
        return Object.class;
    }

    private static Object create(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(c.getName() + " needs a constructor with no arguments", e);
        }
    }

    /** A class's bean properties: public getX/isX and setX (key "x"), and public fields. */
    static final class Bean {
        private static final Map<Class<?>, Bean> CACHE = new HashMap<>();
        final Map<String, Method> getters = new TreeMap<>();
        final Map<String, Method> setters = new HashMap<>();
        final Map<String, Field> fields = new HashMap<>();

        static synchronized Bean of(Class<?> c) {
            Bean b = CACHE.get(c);
            if (b == null) {
                b = new Bean(c);
                CACHE.put(c, b);
            }
            return b;
        }

        private Bean(Class<?> c) {
            for (Method m : c.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
                String n = m.getName();
                int params = m.getParameterTypes().length;
                if (params == 0 && n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class) {
                    getters.put(property(n.substring(3)), m);
                } else if (params == 0 && n.startsWith("is") && n.length() > 2 && m.getReturnType() == boolean.class) {
                    getters.put(property(n.substring(2)), m);
                } else if (params == 1 && n.startsWith("set") && n.length() > 3) {
                    setters.put(property(n.substring(3)), m);
                }
            }
            for (Field f : c.getFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !Modifier.isFinal(mod)) {
                    fields.put(f.getName(), f);
                }
            }
        }

        private static String property(String s) {
            return Character.toLowerCase(s.charAt(0)) + s.substring(1);
        }
    }

    // ---- JSON file ----

    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            return toNode(p.getAsString().matches("-?[0-9]{1,18}") ? (Object) p.getAsLong() : (Object) p.getAsDouble());
        }
        TreeMap<String, Object> m = newMap(null);
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                Object v = fromJson(a.get(i));
                if (v != null) m.put(Integer.toString(i), v);
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                Object v = fromJson(entry.getValue());
                if (v != null) m.put(entry.getKey(), v);
            }
        }
        return m.isEmpty() ? null : m;
    }
}
