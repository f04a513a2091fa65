// Stand-in for Firebase's FirebaseInstanceId: an id and push token made once for this install (process),
// delivered through a Task completed on the main looper.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id;
    private final String token;

    private FirebaseInstanceId() {
        SecureRandom random = new SecureRandom();
        byte[] idBytes = new byte[8];
        byte[] tokenBytes = new byte[105];
        random.nextBytes(idBytes);
        random.nextBytes(tokenBytes);
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        id = enc.encodeToString(idBytes).substring(0, 11);
        // The token is random bytes made on the device; a Firebase token is issued by its servers,
        // so this one is not registered for messaging.
        token = id + ":" + enc.encodeToString(tokenBytes);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        InstanceIdResult result = new InstanceIdResult() {
            @Override public String getId() { return id; }
            @Override public String getToken() { return token; }
        };
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }
}
