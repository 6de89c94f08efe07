/*
 * Backs a grid with a fixed array of faces. Each cell is an ImageView that Glide fills from a
 * fixed base address followed by the face's image name. Positions double as item ids, and a null
 * array behaves as an empty one.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.config;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.beldelin.wear.watch.frameworkmobile.GlideApp;
import fr.beldelin.wear.watch.frameworkmobile.faces.FaceData;

/**
 * Shows the image of each face of the catalogue in the faces grid. Taps are handled by the grid's
 * item click listener, which uses the same positions.
 */
public class FacesAdapter extends BaseAdapter {
    /**
     * getImage() is appended exactly as returned, with no separator added.
     */
    private static final String FACES_IMAGE_PREFIX = "https://www.faceapps.example/faces/";

    private final Context mContext;
    private final FaceData[] mFaces;

    public FacesAdapter(Context context, FaceData[] faces) {
        mContext = context;
        mFaces = faces != null ? faces : new FaceData[0];
    }

    @Override
    public int getCount() {
        return mFaces.length;
    }

    @Override
    public Object getItem(int position) {
        return mFaces[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell keeps the settings it got when created, and loading into it through
        // Glide replaces the previous request for that view.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(mContext);
            // The cell fills the grid column's width, and adjustViewBounds makes its height follow
            // each image's aspect ratio.
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        GlideApp.with(mContext)
                .load(FACES_IMAGE_PREFIX + mFaces[position].getImage())
                .into(imageView);
        return imageView;
    }
}
