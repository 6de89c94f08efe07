/*
 * Lists launchable apps as rows of label and icon, and on a tap hands the chosen app's package
 * name and activity class name to a ControllerShortcut. Rows appear in the order of the given
 * list. Labels and icons are loaded at bind time through the PackageManager reached from the
 * controller's getView(), so that view must be usable whenever rows are bound.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

import java.util.List;

public class CustomShortcutRecyclerAdapter extends RecyclerView.Adapter<CustomShortcutRecyclerAdapter.ViewHolder> {

    private static final String TAG = "CustomShortcutRecyclerA";

    private final List<ResolveInfo> mAppInfoList;
    private final ControllerShortcut mController;

    public CustomShortcutRecyclerAdapter(List<ResolveInfo> appInfoList, final ControllerShortcut controllerShortcut) {
        mAppInfoList = appInfoList;
        mController = controllerShortcut;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.w_recycler_row_item, viewGroup, false);
        final ViewHolder viewHolder = new ViewHolder(view);

        // Clips the row's content to the outline of its background, so nothing draws outside the
        // background's shape.
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setClipToOutline(true);
        view.setOnClickListener(v -> {
            // The position is read at tap time rather than captured at creation, because the
            // holder is reused for other rows. NO_POSITION is skipped.
            int position = viewHolder.getAdapterPosition();
            Logger.d(TAG, "onClick: position = " + position);
            if (position != RecyclerView.NO_POSITION) {
                ResolveInfo info = mAppInfoList.get(position);
                // Both names are needed to address one specific activity, since a package can
                // expose several launcher entries.
                mController.itemSelected(info.activityInfo.packageName, info.activityInfo.name);
            }
        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        Logger.d(TAG, "onBindViewHolder: Element " + position + " set.");

        ResolveInfo info = mAppInfoList.get(position);
        // The label and icon are loaded from the target app on every bind rather than cached in
        // the adapter.
        PackageManager pm = mController.getView().getPackageManager();

        viewHolder.mTextView.setText(info.loadLabel(pm).toString());
        viewHolder.mImageView.setImageDrawable(info.activityInfo.loadIcon(pm));
    }

    @Override
    public int getItemCount() {
        return mAppInfoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTextView;
        private final ImageView mImageView;

        public ViewHolder(View view) {
            super(view);
            mTextView = view.findViewById(R.id.label);
            mImageView = view.findViewById(R.id.color);
        }

        public String toString() {
            return (String) mTextView.getText();
        }
    }
}
