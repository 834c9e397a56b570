// Stand-in for Firebase Storage: the bucket is a local folder, named by the system property
// "novelseeds.storage.dir" (default: <java.io.tmpdir>/novelseeds-storage).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    public static final String DIR_PROPERTY = "novelseeds.storage.dir";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }

    /** The folder standing for the bucket. */
    public static File bucketDir() {
        String dir = System.getProperty(DIR_PROPERTY);
        return new File(dir != null && !dir.isEmpty() ? dir : System.getProperty("java.io.tmpdir") + "/novelseeds-storage");
    }
}
