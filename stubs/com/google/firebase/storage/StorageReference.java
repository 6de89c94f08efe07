/*
 * Stand-in for com.google.firebase.storage.StorageReference of firebase-storage (not served here;
 * no storage bucket on this machine). Stand-in code, not Google's: a path in the bucket folder of
 * FirebaseStorage. getBytes and getStream read the object's file when called and return a task
 * already complete (failed with FileNotFoundException when there is no such object; getBytes fails
 * with IndexOutOfBoundsException when the object is larger than the limit, as the real one does).
 * Equal references name the same object; toString is "gs://<bucket folder name><path>".
 */
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File mBucketDir;
    private final String mPath;

    StorageReference(File bucketDir, String path) {
        mBucketDir = bucketDir;
        mPath = path;
    }

    /** A reference to a path below this one; the path's empty segments are dropped. */
    @NonNull
    public StorageReference child(@NonNull String pathString) {
        if (pathString.replace("/", "").isEmpty())
            throw new IllegalArgumentException("childName cannot be null or empty");
        StringBuilder path = new StringBuilder(mPath.equals("/") ? "" : mPath);
        for (String segment : pathString.split("/"))
            if (!segment.isEmpty())
                path.append('/').append(segment);
        return new StorageReference(mBucketDir, path.toString());
    }

    /** The path in the bucket, starting with "/" ("/" for the root). */
    @NonNull
    public String getPath() {
        return mPath;
    }

    /** The last segment of the path ("" for the root). */
    @NonNull
    public String getName() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    @NonNull
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        try {
            File file = objectFile();
            if (file.length() > maxDownloadSizeBytes)
                return Tasks.forException(new IndexOutOfBoundsException(
                        "the maximum allowed buffer size was exceeded (" + file.length() + " > " + maxDownloadSizeBytes + ")"));
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    @NonNull
    public Task<StreamDownloadTask.TaskSnapshot> getStream() {
        try {
            File file = objectFile();
            return Tasks.forResult(new StreamDownloadTask.TaskSnapshot(new FileInputStream(file), file.length()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private File objectFile() throws FileNotFoundException {
        File file = new File(mBucketDir, mPath.substring(1));
        if (!file.isFile() || !file.toPath().normalize().startsWith(mBucketDir.toPath().normalize()))
            throw new FileNotFoundException("Object does not exist at location: " + this);
        return file;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StorageReference))
            return false;
        StorageReference other = (StorageReference) o;
        return mBucketDir.equals(other.mBucketDir) && mPath.equals(other.mPath);
    }

    @Override
    public int hashCode() {
        return 31 * mBucketDir.hashCode() + mPath.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "gs://" + mBucketDir.getName() + mPath;
    }
}
