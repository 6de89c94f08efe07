package fr.beldelin.wear.watch.frameworkmobile.preview;

/**
 * Told by WatchFacePreviewView once its first frame has been drawn.
 */
public interface OnPreviewReadyListener {
    void onPreviewReady();
}
