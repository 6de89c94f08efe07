/*
 * Gives Glide a model loader for Firebase Storage references, created by its Factory.
 * buildLoadData uses the reference itself as the cache key and hands Glide a Fetcher. The Fetcher
 * blocks until the download stream is ready, passes that stream to Glide, and closes it in
 * cleanup.
 */
package fr.beldelin.wear.watch.frameworkmobile;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.io.InputStream;

/**
 * Lets Glide read a Firebase Storage object: the reference is the cache key, its download stream
 * the data.
 */
public class StorageReferenceLoader implements ModelLoader<StorageReference, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull StorageReference reference, int width, int height, @NonNull Options options) {
        // Width and height are not used: the whole object is downloaded and Glide sizes the
        // decoded image itself. ObjectKey compares references with equals, so equal references
        // share a cache entry.
        return new LoadData<>(new ObjectKey(reference), new Fetcher(reference));
    }

    @Override
    public boolean handles(@NonNull StorageReference reference) {
        // Every reference is accepted with no check; a missing object only fails later, in
        // loadData.
        return true;
    }

    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {
        @NonNull
        @Override
        public ModelLoader<StorageReference, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
            // Each build returns a new loader with no state, which is why teardown has nothing to
            // release.
            return new StorageReferenceLoader();
        }

        @Override
        public void teardown() {
            // Nothing kept
        }
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final StorageReference mReference;
        /**
         * Set by loadData and closed by cleanup; it stays null when the download fails.
         */
        private InputStream mStream;

        Fetcher(StorageReference reference) {
            mReference = reference;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            // Glide calls this on one of its own threads, where waiting for the download is allowed.
            try {
                // Tasks.await blocks until the stream task ends and throws on failure or
                // interruption; the stream is stored before being handed over so cleanup can close
                // it after Glide has read it.
                mStream = Tasks.await(mReference.getStream()).getStream();
                callback.onDataReady(mStream);
            } catch (Exception e) {
                // Any failure, an interrupted wait included, is reported to Glide instead of
                // thrown.
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            if (mStream != null) {
                try {
                    mStream.close();
                } catch (IOException e) {
                    // Already closed
                }
            }
        }

        @Override
        public void cancel() {
            // The download cannot be stopped half way; cleanup closes the stream.
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // REMOTE marks the bytes as fetched over the network, which Glide's caching strategy
            // takes into account.
            return DataSource.REMOTE;
        }
    }
}
