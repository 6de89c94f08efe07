/*
 * Feeds a grid or list of thumbnails from Android typed-array resources, either images alone or
 * images paired with captions read from a second array at the same index. The constructor loads
 * every drawable up front and fills exactly one of two lists, and the rest of the adapter checks
 * which list is non-null to choose a mode. Each row marks the one preselected position, shows a
 * lock when updates are not allowed, and can tint the image black outside night mode.
 */
package fr.beldelin.wear.watch.frameworkmobile.imagepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.utils.Utils;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    private final int mSelectedPosition;
    private final LayoutInflater mInflater;
    /**
     * Filled only when no names array is given; otherwise it stays null and mPairs is used
     * instead.
     */
    private ArrayList<Drawable> mDrawables;
    private ArrayList<Pair<String, Drawable>> mPairs;

    private boolean mToBlack;
    private boolean mCanUpdate;

    public ImageAdapter(Context context, int imagesArrayId, int namesArrayId, int selectedPosition, boolean toBlack, boolean canUpdate) {
        mToBlack = toBlack;
        mCanUpdate = canUpdate;
        mSelectedPosition = selectedPosition;
        // -1 means no captions. In the paired branch the names array is read at the same index as
        // the images, and the image array's length drives the loop.
        if (namesArrayId == -1) {
            mDrawables = new ArrayList<>();
            TypedArray ta = context.getResources().obtainTypedArray(imagesArrayId);
            for (int i = 0; i < ta.length(); i++) {
                mDrawables.add(ta.getDrawable(i));
            }
            // The drawables are already extracted, so the typed array is released right away.
            ta.recycle();
        } else {
            mPairs = new ArrayList<>();
            TypedArray taImages = context.getResources().obtainTypedArray(imagesArrayId);
            TypedArray taName = context.getResources().obtainTypedArray(namesArrayId);
            for (int i = 0; i < taImages.length(); i++) {
                mPairs.add(new Pair<>(taName.getString(i), taImages.getDrawable(i)));
            }
            taImages.recycle();
            taName.recycle();
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mPairs != null ? mPairs.size() : mDrawables.size();
    }

    @Override
    public Object getItem(int index) {
        // The item is the position itself, not the drawable or caption.
        return index;
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {
        View rowView = convertView;
        // Rows are recycled, so the state below is set in both branches to clear whatever a
        // previous position left behind.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.thumb_item, container, false);
        }
        ImageView iconSelected = (ImageView) rowView.findViewById(R.id.thumbCheck);
        ImageView iconThumb = (ImageView) rowView.findViewById(R.id.thumbImage);
        TextView textThumb = (TextView) rowView.findViewById(R.id.thumbText);
        ImageView iconLock = (ImageView) rowView.findViewById(R.id.thumbLock);

        if (position == mSelectedPosition) {
            iconSelected.setBackgroundResource(R.drawable.ic_imagepicker_swatch_selected);
        } else {
            // 0 removes the background, clearing a selection mark left by a recycled row.
            iconSelected.setBackgroundResource(0);
        }
        if (mCanUpdate) {
            iconLock.setVisibility(View.GONE);
        } else {
            iconLock.setVisibility(View.VISIBLE);
        }

        if (mPairs == null) {
            iconThumb.setImageDrawable(mDrawables.get(position));
            textThumb.setVisibility(View.GONE);
        } else {
            iconThumb.setImageDrawable(mPairs.get(position).second);
            textThumb.setVisibility(View.VISIBLE);
            textThumb.setText(mPairs.get(position).first);
        }
        // The image gets a black tint and the caption white text, but only when toBlack was
        // requested and the device is not in night mode.
        if (mToBlack && !Utils.isNightMode()) {
            iconThumb.setColorFilter(Color.BLACK);
            textThumb.setTextColor(Color.WHITE);
        }
        return rowView;
    }
}
