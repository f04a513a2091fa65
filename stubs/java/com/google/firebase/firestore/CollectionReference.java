// Stand-in for Cloud Firestore's CollectionReference: a collection (or sub-collection) of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }

    /** A reference with a new random id. */
    public DocumentReference document() {
        return document(FirebaseFirestore.newId());
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        firestore.write(ref.getPath(), FirebaseFirestore.toStoredMap(data));
        return FirebaseFirestore.done(ref);
    }
}
