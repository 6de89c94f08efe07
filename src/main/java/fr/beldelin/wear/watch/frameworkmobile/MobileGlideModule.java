package fr.beldelin.wear.watch.frameworkmobile;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

/**
 * The app's Glide setup; Glide's annotation processor makes GlideApp from it. It teaches Glide to
 * load images straight from Firebase Storage references.
 */
@GlideModule
public final class MobileGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.append(StorageReference.class, InputStream.class, new StorageReferenceLoader.Factory());
    }
}
