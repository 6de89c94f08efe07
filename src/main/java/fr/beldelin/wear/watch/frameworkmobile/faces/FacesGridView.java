package fr.beldelin.wear.watch.frameworkmobile.faces;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid of faces that sits inside the settings scroll view: it takes the height of all its rows
 * instead of scrolling by itself.
 */
public class FacesGridView extends GridView {

    public FacesGridView(Context context) {
        super(context);
    }

    public FacesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacesGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a measure spec can carry, so every row is measured and laid out.
        int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
