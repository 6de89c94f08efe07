/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage of firebase-storage (not served here;
 * no storage bucket on this machine). Stand-in code, not Google's: a folder stands for the default
 * bucket, named by the system property `firebase.storage.dir` (default target/storage); an object's
 * path in the bucket is its path under that folder.
 */
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.File;

public class FirebaseStorage {
    private final File mBucketDir;

    private FirebaseStorage(File bucketDir) {
        mBucketDir = bucketDir.getAbsoluteFile();
    }

    @NonNull
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(new File(System.getProperty("firebase.storage.dir", "target/storage")));
    }

    /** The root of the bucket. */
    @NonNull
    public StorageReference getReference() {
        return new StorageReference(mBucketDir, "/");
    }
}
