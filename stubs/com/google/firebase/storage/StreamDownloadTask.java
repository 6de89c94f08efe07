/*
 * Stand-in for com.google.firebase.storage.StreamDownloadTask of firebase-storage (not served here;
 * no storage bucket on this machine). Stand-in code, not Google's: only its snapshot. The real
 * StorageReference.getStream() returns the task itself; the stand-in returns a
 * Task<StreamDownloadTask.TaskSnapshot>, so `Tasks.await(ref.getStream()).getStream()` reads alike.
 */
package com.google.firebase.storage;

import androidx.annotation.NonNull;

import java.io.InputStream;

public final class StreamDownloadTask {
    private StreamDownloadTask() {
    }

    public static final class TaskSnapshot {
        private final InputStream mStream;
        private final long mTotalByteCount;

        TaskSnapshot(InputStream stream, long totalByteCount) {
            mStream = stream;
            mTotalByteCount = totalByteCount;
        }

        /** The object's bytes; the caller closes it. */
        @NonNull
        public InputStream getStream() {
            return mStream;
        }

        public long getTotalByteCount() {
            return mTotalByteCount;
        }
    }
}
