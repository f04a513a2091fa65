// Stand-in for Firebase Storage's StorageReference: a path in the in-memory object store. Tasks complete on
// the main looper; getBytes fails for a missing object.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public String getPath() {
        return "/" + path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, joined);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        byte[] bytes;
        synchronized (storage) {
            bytes = storage.objects.get(path);
        }
        if (bytes == null) {
            // A missing object fails here with a plain Exception, where Firebase Storage fails the
            // task with a StorageException.
            post(() -> source.setException(new Exception("Object does not exist at location: " + path)));
        } else if (bytes.length > maxDownloadSizeBytes) {
            post(() -> source.setException(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded.")));
        } else {
            byte[] copy = bytes.clone();
            post(() -> source.setResult(copy));
        }
        return source.getTask();
    }

    public UploadTask putStream(InputStream stream) {
        UploadTask task = new UploadTask();
        // The whole stream is read and stored on the calling thread before this returns, while
        // Firebase Storage uploads in the background.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            stream.close();
            byte[] bytes = out.toByteArray();
            synchronized (storage) {
                storage.objects.put(path, bytes);
            }
            post(() -> task.source.setResult(new UploadTask.TaskSnapshot(bytes.length)));
        } catch (IOException e) {
            post(() -> task.source.setException(e));
        }
        return task;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
