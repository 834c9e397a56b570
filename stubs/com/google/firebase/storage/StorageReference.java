// Stand-in for Firebase Storage's StorageReference: a path in the local bucket folder (see
// FirebaseStorage).
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String childPath) {
        StringBuilder b = new StringBuilder(path);
        for (String part : childPath.split("/")) {
            if (part.isEmpty()) continue;
            if (b.length() > 0) b.append('/');
            b.append(part);
        }
        return new StorageReference(b.toString());
    }

    /**
     * Copies the file (a file: Uri or a plain path) into the bucket folder; the task's
     * TaskSnapshot gives the copy's file: Uri as download URL. A missing file fails the task.
     */
    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        UploadTask.TaskSnapshot snapshot = null;
        Exception error = null;
        try {
            String scheme = uri.getScheme();
            if (scheme != null && !scheme.equals("file")) throw new IOException("Only file: Uris can be uploaded: " + uri);
            File from = new File(scheme == null ? uri.toString() : uri.getPath());
            if (!from.isFile()) throw new IOException("No such file: " + from);
            File to = new File(FirebaseStorage.bucketDir(), path);
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            snapshot = new UploadTask.TaskSnapshot(Uri.fromFile(to));
        } catch (IOException | RuntimeException e) {
            error = e;
        }
        final UploadTask.TaskSnapshot result = snapshot;
        final Exception failure = error;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null) source.setException(failure);
            else source.setResult(result);
        });
        return source.getTask();
    }
}
