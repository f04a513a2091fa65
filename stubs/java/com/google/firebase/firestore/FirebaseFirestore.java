// Stand-in for Cloud Firestore's FirebaseFirestore: one in-memory document store per process, started
// from /firestore-seed.json (document path -> fields). Tasks complete and snapshot listeners fire on the
// main looper. Test hook: FirebaseFirestore.resetToSeed().
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Document path ("Col/doc/Sub/doc") -> fields. Guarded by this. */
    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Watch> watches = new ArrayList<>();

    /**
     * No FirebaseApp is needed here, unlike Firestore, whose getInstance throws when the default
     * app was never initialized.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            instance.loadSeed();
        }
        return instance;
    }

    /** Test hook: drops every document and listener and loads the seed again. */
    public static void resetToSeed() {
        FirebaseFirestore db = getInstance();
        synchronized (db) {
            db.docs.clear();
            db.watches.clear();
            db.loadSeed();
        }
    }

    /**
     * Any path is accepted here; Firestore throws IllegalArgumentException when a collection path
     * has an even number of segments.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    private synchronized void loadSeed() {
        InputStream in = FirebaseFirestore.class.getResourceAsStream("/firestore-seed.json");
        if (in == null) return;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                @SuppressWarnings("unchecked")
                Map<String, Object> fields = (Map<String, Object>) fromJson(e.getValue());
                docs.put(e.getKey(), fields);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("firestore-seed.json", e);
        }
    }

    // ---- store operations (used by the references) ----

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> d = docs.get(path);
        return d == null ? null : copyMap(d);
    }

    /** Documents directly in the collection, ordered by id. */
    synchronized List<String[]> list(String collectionPath) {
        List<String[]> out = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (String path : docs.tailMap(prefix, true).keySet()) {
            if (!path.startsWith(prefix)) break;
            String id = path.substring(prefix.length());
            if (id.indexOf('/') < 0) out.add(new String[] {path, id});
        }
        return out;
    }

    void write(String path, Map<String, Object> fields) {
        synchronized (this) {
            docs.put(path, fields);
        }
        notifyWatches();
    }

    /** Merges the fields into an existing document; false when it does not exist. */
    boolean merge(String path, Map<String, Object> fields) {
        synchronized (this) {
            Map<String, Object> d = docs.get(path);
            if (d == null) return false;
            d.putAll(fields);
        }
        notifyWatches();
        return true;
    }

    void remove(String path) {
        synchronized (this) {
            docs.remove(path);
        }
        notifyWatches();
    }

    // ---- listeners ----

    interface Source {
        /** The current result and a value that is equal for equal results. */
        Object[] snapshot();
    }

    private static final Object NEVER = new Object();

    private static final class Watch {
        final Source source;
        final EventListener<Object> listener;
        Object last = NEVER;

        Watch(Source source, EventListener<Object> listener) {
            this.source = source;
            this.listener = listener;
        }
    }

    @SuppressWarnings("unchecked")
    ListenerRegistration watch(Source source, EventListener<?> listener) {
        Watch w = new Watch(source, (EventListener<Object>) listener);
        synchronized (this) {
            watches.add(w);
        }
        post(() -> deliver(w));
        return () -> {
            synchronized (FirebaseFirestore.this) {
                watches.remove(w);
            }
        };
    }

    private void notifyWatches() {
        post(() -> {
            List<Watch> copy;
            synchronized (this) {
                copy = new ArrayList<>(watches);
            }
            for (Watch w : copy) deliver(w);
        });
    }

    private void deliver(Watch w) {
        synchronized (this) {
            if (!watches.contains(w)) return;
        }
        Object[] snap = w.source.snapshot();
        if (Objects.equals(w.last, snap[1])) return;
        w.last = snap[1];
        w.listener.onEvent(snap[0], null);
    }

    // ---- tasks ----

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }

    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setException(e));
        return source.getTask();
    }

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    static String newId() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        return sb.toString();
    }

    // ---- values: stored as String, Boolean, Long, Double, List and Map (like Firestore's types) ----

    /** Field names: @PropertyName on the field or its getter, else the field name with its leading capitals lowered. */
    private static final FieldNamingStrategy NAMES = new FieldNamingStrategy() {
        @Override
        public String translateName(Field f) {
            PropertyName p = f.getAnnotation(PropertyName.class);
            if (p != null) return p.value();
            String n = f.getName();
            String cap = Character.toUpperCase(n.charAt(0)) + n.substring(1);
            for (Method m : f.getDeclaringClass().getDeclaredMethods()) {
                String mn = m.getName();
                if (m.getParameterCount() == 0 && (mn.equals("get" + cap) || mn.equals("is" + cap) || mn.equals(n))) {
                    PropertyName mp = m.getAnnotation(PropertyName.class);
                    if (mp != null) return mp.value();
                }
            }
            int i = 0;
            while (i < n.length() && Character.isUpperCase(n.charAt(i))) i++;
            return n.substring(0, i).toLowerCase(java.util.Locale.ROOT) + n.substring(i);
        }
    };

    static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(NAMES).serializeNulls().create();

    /** Converts what the app writes (maps, lists, numbers, model objects) to stored values. */
    static Object toStored(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        // Firestore itself rejects Character values instead of storing them as strings, and stores
        // an enum by its name, where this uses toString().
        if (v instanceof Character || v instanceof Enum) return v.toString();
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Non-string keys are turned into strings here; Firestore rejects maps with non-string
            // keys.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), toStored(e.getValue()));
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) l.add(toStored(o));
            return l;
        }
        // Firestore refuses to serialize arrays and asks for Lists; this stub stores them as
        // lists.
        if (v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) l.add(toStored(Array.get(v, i)));
            return l;
        }
        // Gson writes every non-transient field, private ones included, and never calls getters;
        // Firestore maps public fields and public getters only.
        return fromJson(GSON.toJsonTree(v));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toStoredMap(Object data) {
        Object v = toStored(data);
        if (!(v instanceof Map)) throw new IllegalArgumentException("Not a document: " + data);
        return (Map<String, Object>) v;
    }

    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) m.put(x.getKey(), fromJson(x.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) l.add(fromJson(x));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        Number n = p.getAsNumber();
        if (n instanceof Double || n instanceof Float) return n.doubleValue();
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte) return n.longValue();
        String s = n.toString();
        return s.contains(".") || s.contains("e") || s.contains("E") ? (Object) Double.parseDouble(s) : (Object) Long.parseLong(s);
    }

    /** Stored value -> JSON for Gson; null fields are left out so the model keeps its defaults. */
    static JsonElement toJson(Object v) {
        if (v instanceof Map) {
            JsonObject o = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (e.getValue() != null) o.add(String.valueOf(e.getKey()), toJson(e.getValue()));
            }
            return o;
        }
        if (v instanceof List) {
            JsonArray a = new JsonArray();
            for (Object x : (List<?>) v) a.add(toJson(x));
            return a;
        }
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof String) return new JsonPrimitive((String) v);
        return com.google.gson.JsonNull.INSTANCE;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object stored, Class<T> type) {
        if (stored == null) return null;
        Class<?> boxed = type;
        if (type.isPrimitive()) {
            boxed = type == int.class ? Integer.class : type == long.class ? Long.class : type == double.class ? Double.class
                    : type == boolean.class ? Boolean.class : type == float.class ? Float.class
                    : type == short.class ? Short.class : type == byte.class ? Byte.class : Character.class;
        }
        // Gson builds the object without a no-argument constructor and sets fields directly,
        // skipping setters; Firestore's toObject needs a no-argument constructor and uses setters
        // where they exist.
        return (T) GSON.fromJson(toJson(stored), boxed);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> m) {
        return (Map<String, Object>) copy(m);
    }

    private static Object copy(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) l.add(copy(x));
            return l;
        }
        return v;
    }

    /** Firestore's value order: null, booleans, numbers, strings, then lists and maps. */
    static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        if (v instanceof List) return 4;
        return 5;
    }

    static int compare(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 1: return Boolean.compare((Boolean) a, (Boolean) b);
            // Numbers compare as doubles, so distinct longs beyond 2^53 can tie and NaN sorts
            // last; Firestore compares integers exactly and puts NaN before every other number.
            case 2: return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3: return ((String) a).compareTo((String) b);
            case 4: {
                List<?> la = (List<?>) a, lb = (List<?>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) return c;
                }
                return Integer.compare(la.size(), lb.size());
            }
            // Maps get an arbitrary order from their hash codes here; Firestore orders maps by
            // their keys and then their values.
            case 5: return a.equals(b) ? 0 : Integer.compare(a.hashCode(), b.hashCode());
            default: return 0;
        }
    }
}
