// Stand-in for Firebase Storage's FirebaseStorage: objects kept in memory by path for the life of the
// process. Test hook: FirebaseStorage.reset().
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    final Map<String, byte[]> objects = new HashMap<>();

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    /** Test hook: drops every stored object. */
    public static synchronized void reset() {
        getInstance().objects.clear();
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
