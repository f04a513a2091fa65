// Stand-in for Cloud Firestore's Query: equality and greater-than filters, orderBy (documents without the
// field are left out, as in Firestore) and limit, run against the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters; // {field, op ("==" or ">"), stored value}
    private final List<Object[]> orders;  // {field, Direction}
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<>(), new ArrayList<>(), -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> filters, List<Object[]> orders, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    private Query with(Object[] filter, Object[] order, long newLimit) {
        List<Object[]> f = new ArrayList<>(filters);
        List<Object[]> o = new ArrayList<>(orders);
        if (filter != null) f.add(filter);
        if (order != null) o.add(order);
        return new Query(firestore, path, f, o, newLimit);
    }

    public Query whereEqualTo(String field, Object value) {
        return with(new Object[] {field, "==", FirebaseFirestore.toStored(value)}, null, limit);
    }

    /**
     * Firestore orders a range-filtered query by that field by default; here results stay in id
     * order unless orderBy is called.
     */
    public Query whereGreaterThan(String field, Object value) {
        return with(new Object[] {field, ">", FirebaseFirestore.toStored(value)}, null, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        return with(null, new Object[] {field, direction}, limit);
    }

    /**
     * Any value is accepted: 0 gives no documents and a negative one no limit, while Firestore
     * throws unless the limit is positive.
     */
    public Query limit(long limit) {
        return with(null, null, limit);
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.done(run());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.watch(() -> {
            QuerySnapshot s = run();
            List<Object> key = new ArrayList<>();
            for (QueryDocumentSnapshot d : s) key.add(new AbstractMap.SimpleEntry<>(d.getId(), d.getData()));
            return new Object[] {s, key};
        }, listener);
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            String field = (String) f[0];
            if (!data.containsKey(field)) return false;
            Object v = data.get(field);
            int rank = FirebaseFirestore.rank(v);
            if (rank != FirebaseFirestore.rank(f[2])) return false;
            int c = FirebaseFirestore.compare(v, f[2]);
            if ("==".equals(f[1]) ? c != 0 : c <= 0) return false;
        }
        for (Object[] o : orders) {
            if (!data.containsKey(o[0])) return false;
        }
        return true;
    }

    QuerySnapshot run() {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (String[] entry : firestore.list(path)) {
            Map<String, Object> data = firestore.read(entry[0]);
            if (data != null && matches(data)) {
                result.add(new QueryDocumentSnapshot(new DocumentReference(firestore, entry[0]), data));
            }
        }
        // Sorted by the orderBy fields, then by document id (the list is already in id order: a stable sort keeps it).
        Collections.sort(result, (a, b) -> {
            for (Object[] o : orders) {
                int c = FirebaseFirestore.compare(a.getData().get(o[0]), b.getData().get(o[0]));
                if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
            }
            // Ties stay in ascending id order even after a DESCENDING orderBy, while Firestore
            // breaks them by id in the last orderBy's direction.
            return 0;
        });
        if (limit >= 0 && result.size() > limit) result = new ArrayList<>(result.subList(0, (int) limit));
        return new QuerySnapshot(result);
    }
}
