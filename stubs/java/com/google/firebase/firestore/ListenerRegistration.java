// Stand-in for Cloud Firestore's ListenerRegistration (returned by addSnapshotListener).
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
