package fr.beldelin.wear.watch.frameworkmobile.faces;

/**
 * Told by FacesLoader when the faces catalogue is loaded; called on the loader's thread, with null
 * when nothing could be read.
 */
public interface FacesListener {
    void onFacesLoaded(FacesTable facesData);
}
