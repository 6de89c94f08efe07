/*
 * Renders the main settings menu as rows and reports taps to a Controller by row index. Each row
 * shows the text and image resource of a MainSettingsElement. It uses the same row layout as the
 * shortcut list, with the row's outline clipped to its background. The click listener is set once
 * per created holder and reads the holder's live adapter position when tapped.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

import java.util.ArrayList;

public class MainSettingsRecyclerAdapter extends RecyclerView.Adapter<MainSettingsRecyclerAdapter.ViewHolder> {

    private static final String TAG = "MainSettingsRecyclerAda";

    private final Controller mController;
    /**
     * Row i shows element i, and a tap on it reports index i, so the list's order is also the
     * meaning of every index passed to the controller.
     */
    private final ArrayList<AbstractMainSettingsActivity.MainSettingsElement> mElements;

    public MainSettingsRecyclerAdapter(ArrayList<AbstractMainSettingsActivity.MainSettingsElement> elements, final Controller controller) {
        mElements = elements;
        mController = controller;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.w_recycler_row_item, viewGroup, false);

        final ViewHolder viewHolder = new ViewHolder(view);

        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setClipToOutline(true);

        viewHolder.itemView.setOnClickListener(v -> {
            int position = viewHolder.getAdapterPosition();
            Logger.d(TAG, "onClick: position = " + position);
            // Skips taps that arrive while the row is being removed, when no valid index exists.
            if (position != RecyclerView.NO_POSITION) {
                mController.itemSelected(position);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        Logger.d(TAG, "onBindViewHolder: Element " + position + " set.");
        AbstractMainSettingsActivity.MainSettingsElement element = mElements.get(position);
        viewHolder.mTextView.setText(element.getText());
        // getDrawable must return a drawable resource id, since that id is passed to
        // setImageResource.
        viewHolder.mImageView.setImageResource(element.getDrawable());
    }

    @Override
    public int getItemCount() {
        return mElements.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;
        private final ImageView mImageView;

        public ViewHolder(@NonNull View view) {
            super(view);
            mTextView = view.findViewById(R.id.label);
            mImageView = view.findViewById(R.id.color);
        }

        public String toString() {
            return (String) mTextView.getText();
        }
    }
}
