// Stand-in for Cloud Firestore's DocumentReference: reads, writes and listens to one document of the
// in-memory store. update() on a missing document fails (NOT_FOUND), as in Firestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.done(snapshot());
    }

    public Task<Void> set(Object data) {
        firestore.write(path, FirebaseFirestore.toStoredMap(data));
        return FirebaseFirestore.done(null);
    }

    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    /**
     * Field names are taken literally here: a dotted name such as "a.b" becomes a top-level key,
     * while Firestore reads it as a path into the nested map a.
     */
    public Task<Void> update(Map<String, Object> data) {
        if (firestore.merge(path, FirebaseFirestore.toStoredMap(data))) return FirebaseFirestore.done(null);
        return FirebaseFirestore.failed(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path));
    }

    public Task<Void> delete() {
        firestore.remove(path);
        return FirebaseFirestore.done(null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.watch(() -> {
            DocumentSnapshot s = snapshot();
            return new Object[] {s, s.getData() == null ? (Object) Boolean.FALSE : s.getData()};
        }, listener);
    }

    private DocumentSnapshot snapshot() {
        return new DocumentSnapshot(this, firestore.read(path));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
