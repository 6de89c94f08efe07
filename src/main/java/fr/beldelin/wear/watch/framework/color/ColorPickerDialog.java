/*
 * Shows a grid of round color swatches built in code, with an optional title, and reports the
 * tapped color. The settings travel in the fragment arguments written by initialize, so they
 * survive recreation. The listener is a plain field that is not kept, so a recreated dialog has
 * none until it is set again. onCreateView reads the arguments, lays the swatches out in rows of
 * the given column count, and marks those equal to the selected color; a tap calls the listener
 * and dismisses the dialog.
 */
package fr.beldelin.wear.watch.framework.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import fr.beldelin.wear.watch.framework.utils.DrawingUtils;

public class ColorPickerDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_LARGE_SWATCHES = "large_swatches";

    private OnColorSelectedListener mListener;

    public ColorPickerDialog() {
    }

    /**
     * Has to be called before the dialog is shown, because onCreateView uses requireArguments,
     * which throws when no arguments were set.
     */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, boolean largeSwatches) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putBoolean(KEY_LARGE_SWATCHES, largeSwatches);
        setArguments(args);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // A window feature can only be requested before the dialog's content is set, so the
            // title bar is removed here.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle args = requireArguments();
        int[] colors = args.getIntArray(KEY_COLORS);
        int selectedColor = args.getInt(KEY_SELECTED_COLOR);
        // A column count of zero or less becomes 1, which also keeps the modulo below from
        // dividing by zero.
        int columns = Math.max(1, args.getInt(KEY_COLUMNS));
        boolean large = args.getBoolean(KEY_LARGE_SWATCHES);
        // Large swatches are 48dp with 6dp margins and small ones 32dp with 3dp; at density 2, for
        // example, a large swatch is 96px.
        int size = DrawingUtils.dpToPx(context, large ? 48 : 32);
        int margin = DrawingUtils.dpToPx(context, large ? 6 : 3);
        int padding = DrawingUtils.dpToPx(context, 12);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        int titleResId = args.getInt(KEY_TITLE_ID);
        // An id of 0, the value read when none was stored, shows no title.
        if (titleResId != 0) {
            TextView title = new TextView(context);
            title.setText(titleResId);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, 0, 0, margin * 2);
            content.addView(title);
        }

        LinearLayout row = null;
        // A missing color array gives an empty grid with no rows.
        int count = colors == null ? 0 : colors.length;
        for (int i = 0; i < count; i++) {
            // A new row starts at each multiple of columns, so 7 colors in 3 columns give rows of
            // 3, 3 and 1.
            if (i % columns == 0) {
                row = new LinearLayout(context);
                content.addView(row);
            }
            // Matching uses exact equality, so every swatch whose color equals the selected one is
            // marked; row is never null here because index 0 always starts a row.
            row.addView(createSwatch(context, colors[i], colors[i] == selectedColor, size), swatchParams(size, margin));
        }
        // blank cells keep the last row on the grid
        while (row != null && row.getChildCount() < columns) {
            // In the 7-color example, the last row gets 2 blank views with the swatch size and
            // margins.
            row.addView(new View(context), swatchParams(size, margin));
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);
        // Focusable in touch mode so that the requestFocus below can succeed.
        scrollView.setFocusableInTouchMode(true);
        scrollView.requestFocus();
        return scrollView;
    }

    /**
     * Each cell is size by size pixels with the same margin on all sides, so neighbouring swatches
     * sit two margins apart.
     */
    private LinearLayout.LayoutParams swatchParams(int size, int margin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    private View createSwatch(Context context, int color, boolean selected, int size) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.WHITE);

        ImageView swatch = new ImageView(context);
        swatch.setBackground(new ColorStateDrawable(new Drawable[]{shape}, color));
        if (selected) {
            GradientDrawable mark = new GradientDrawable();
            mark.setShape(GradientDrawable.OVAL);
            // The ring is black on light colors (luminance above 0.5) and white on dark ones; its
            // stroke is size/16 but at least 2px, so 6px on a 96px swatch.
            mark.setStroke(Math.max(2, size / 16), ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE);
            // Padding of a sixth of the size, 16px on a 96px swatch, draws the ring inside the
            // swatch.
            int inset = size / 6;
            swatch.setPadding(inset, inset, inset, inset);
            swatch.setImageDrawable(mark);
        }
        // Each swatch captures its own color, and every tap dismisses the dialog, even when no
        // listener is set.
        swatch.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onColorSelected(color);
            }
            dismiss();
        });
        return swatch;
    }
}
