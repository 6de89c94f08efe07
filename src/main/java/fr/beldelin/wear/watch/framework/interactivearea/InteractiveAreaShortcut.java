/*
 * Shortcut zones whose type selects a label that can be drawn as plain text, as text along a path,
 * or as an icon. Each instance registers its key and its shared-preference name in static
 * collections shared by all instances, so getSharedPrefByKey and isConfigKey answer for every
 * shortcut created so far in the process. A type change marks the visual content stale, and the
 * next display call rebuilds it before drawing.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class InteractiveAreaShortcut extends InteractiveArea {
    //region attributes
    protected boolean needRefreshVisualContent = false;

    /**
     * Static and never cleared; a repeated key overwrites its preference name but is appended
     * again to the key list.
     */
    private static final HashMap<String, String> mSharedPrefAssociation = new HashMap<>();
    private static final ArrayList<String> mConfigKeys = new ArrayList<>();

    public static String getSharedPrefByKey( String key ) {
        if ( mSharedPrefAssociation.containsKey( key ) ) {
            return mSharedPrefAssociation.get( key );
        }
        // Unknown keys give an empty string rather than null.
        return "";
    }

    public static boolean isConfigKey( String key ) {
        return mConfigKeys.contains( key );
    }
    //endregion

    public InteractiveAreaShortcut( final Context context, final String key, final String sharedPreference, final int type ) {
        super( context, key );
        // Called after super, so mType is still -1 here; any other type marks the content for
        // refresh.
        setType( type );

        mConfigKeys.add( key );
        mSharedPrefAssociation.put( key, sharedPreference );
    }

    @Override
    public void setType( int type ) {
        // Setting the same type again does nothing and keeps the current text and icon.
        if ( type == mType ) {
            return;
        }

        super.setType( type );
        needRefreshVisualContent = true;
    }

    public void displayAsText( final Canvas canvas, final float x, final float y, final Paint paint ) {
        displayAsText( canvas, x, y, paint, Integer.MAX_VALUE );
    }

    public void displayAsText( final Canvas canvas, final float x, final float y, final Paint paint, final int maxLength ) {
        if ( needRefreshVisualContent ) {
            needRefreshVisualContent = false;
            initVisualContent();
        }
        // Cuts the label and appends a dot: e.g. "SETTINGS" with maxLength 4 draws "SETT.". The
        // shorter overload passes Integer.MAX_VALUE, so its text is never cut.
        if ( mText.length() > maxLength ) {
            canvas.drawText(
                    mText.substring( 0, maxLength ) + ".",
                    x,
                    y,
                    paint
            );
        } else {
            canvas.drawText(
                    mText,
                    x,
                    y,
                    paint
            );
        }
    }

    public void displayAsTextOnPath( final Canvas canvas, final Path path, final float x, final float y, final Paint paint ) {
        displayAsTextOnPath( canvas, path, x, y, paint, Integer.MAX_VALUE );
    }

    public void displayAsTextOnPath( final Canvas canvas, final Path path, final float x, final float y, final Paint paint, final int maxLength ) {
        if ( needRefreshVisualContent ) {
            needRefreshVisualContent = false;
            initVisualContent();
        }
        // Same truncation rule as displayAsText, with x and y as offsets along the path.
        if ( mText.length() > maxLength ) {
            canvas.drawTextOnPath(
                    mText.substring( 0, maxLength ) + ".",
                    path,
                    x,
                    y,
                    paint
            );
        } else {
            canvas.drawTextOnPath(
                    mText,
                    path,
                    x,
                    y,
                    paint
            );
        }
    }

    public void displayAsIcon( final Canvas canvas, final float x, final float y, final Paint paint ) {
        if ( needRefreshVisualContent ) {
            needRefreshVisualContent = false;
            initVisualContent();
        }
        // Nothing is drawn when there is no icon; initVisualContent sets the icon to null for
        // custom and unknown types.
        if ( this.mIcon != null )
            canvas.drawBitmap(
                    this.mIcon,
                    x - this.mIcon.getWidth() / 2f,
                    y - this.mIcon.getHeight() / 2f,
                    paint
            );
    }

    /**
     * Frees the current icons first, then scales the resource by mIconFactor alone, without
     * mScale.
     */
    private void replaceIcon( int resource ) {
        freeIconForRenew();

        this.mIcon = Utils.createScaledBitmap(
                ( (BitmapDrawable) mContext.getResources().getDrawable( resource ) ).getBitmap(),
                mIconFactor
        );
    }

    protected void initVisualContent() {
        // Maps each known shortcut type to its label; unknown types, including the initial -1,
        // give an empty label.
        switch ( mType ) {
            case BaseConfig.SHORTCUT_FLASHLIGHT:
                this.mText = "FLASH";
                break;

            case BaseConfig.SHORTCUT_DESKCLOCK:
                this.mText = "ALARM";
                break;

            case BaseConfig.SHORTCUT_AGENDA:
                this.mText = "CALENDAR";
                break;

            case BaseConfig.SHORTCUT_MAPS:
                this.mText = "G.MAPS";
                break;

            case BaseConfig.SHORTCUT_GPLAY:
                this.mText = "G.PLAY";
                break;

            case BaseConfig.SHORTCUT_SETTINGS:
                this.mText = "SETTINGS";
                break;

            case BaseConfig.SHORTCUT_TRANSLATE:
                this.mText = "TRANSLATE";
                break;

            case BaseConfig.SHORTCUT_FINDMYPHONE:
                this.mText = "FIND.PHONE";
                break;

            case BaseConfig.SHORTCUT_TIMER:
                this.mText = "TIMER";
                break;

            case BaseConfig.SHORTCUT_STOPWATCH:
                this.mText = "STOPWATCH";
                break;

            case BaseConfig.SHORTCUT_CUSTOM:
                this.mText = "CUSTOM";
                this.mIcon = null;
                break;

            default:
                this.mText = "";
                this.mIcon = null;
        }
    }
}
