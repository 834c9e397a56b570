// Stand-in for Firebase Storage's UploadTask: only its TaskSnapshot is used. putFile returns a
// real Task<UploadTask.TaskSnapshot> (see StorageReference).
package com.google.firebase.storage;

import android.net.Uri;

public final class UploadTask {
    private UploadTask() {
    }

    public static class TaskSnapshot {
        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
