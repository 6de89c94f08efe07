/*
 * Plain result holder filled by FacesParser; unmatched last-face and announcement fields stay
 * null.
 */
package fr.beldelin.wear.watch.frameworkmobile.faces;

public class FacesTable {
    public FaceData[] mMine;

	public FaceData mLastFace;

	public String announceTitle, announceDetail;
}
