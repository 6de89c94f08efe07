/*
 * Shows a scrolling list of color choices and reports the tapped color value to a Controller. Each
 * row pairs a text label with a round swatch filled with that row's color. Labels and colors are
 * parallel arrays matched by index. The click listener is attached once per holder when it is
 * created, and it reads the holder's current position at tap time, so a recycled row reports the
 * color it shows now.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.widget.RoundedDrawable;

import fr.beldelin.wear.watch.framework.utils.DrawingUtils;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

public class CustomColorRecyclerAdapter extends RecyclerView.Adapter<CustomColorRecyclerAdapter.ViewHolder> {

    private static final String TAG = "CustomColorRecyclerAdap";

    private final Controller mController;
    private final String[] mDataSet;
    /**
     * Parallel to mDataSet: entry i is the color for label i. The row count comes from
     * mDataSet.length, so this array must be at least as long as the labels.
     */
    private final int[] mImageSet;

    public CustomColorRecyclerAdapter(String[] dataSet, int[] imageSet, final Controller controller) {
        mDataSet = dataSet;
        mImageSet = imageSet;
        mController = controller;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.w_recycler_color_item, viewGroup, false);

        final ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.itemView.setOnClickListener(v -> {
            // This is NO_POSITION while the item is being removed or before layout, hence the
            // check before indexing the color array.
            int position = viewHolder.getAdapterPosition();
            Logger.d(TAG, "onClick: position = " + position);
            if (position != RecyclerView.NO_POSITION) {
                // The color int itself is passed on, not the row index.
                mController.itemSelected(mImageSet[position]);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        Logger.d(TAG, "onBindViewHolder: Element " + position + " set.");
        viewHolder.mTextView.setText(mDataSet[position]);

        RoundedDrawable roundedDrawable = new RoundedDrawable();
        roundedDrawable.setClipEnabled(false);
        // The 26dp radius is converted to pixels for this screen. A new drawable is built on each
        // bind so every swatch carries its own background color over the empty inner drawable.
        roundedDrawable.setRadius(DrawingUtils.dpToPx(viewHolder.mImageView.getContext(), 26));
        roundedDrawable.setBackgroundColor(mImageSet[position]);
        roundedDrawable.setDrawable(viewHolder.mImageView.getContext().getDrawable(R.drawable.ic_empty));

        viewHolder.mImageView.setImageDrawable(roundedDrawable);
        // The view is made visible explicitly so a bound row always shows its swatch, whatever
        // visibility the inflated layout gives it.
        viewHolder.mImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mDataSet.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;
        private final ImageView mImageView;

        public ViewHolder(@NonNull View view) {
            super(view);
            mImageView = view.findViewById(R.id.color);
            mTextView = view.findViewById(R.id.label);
        }

        public String toString() {
            return (String) mTextView.getText();
        }
    }
}
