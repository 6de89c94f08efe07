package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;

import fr.beldelin.wear.watch.framework.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class InteractiveAreaShortcut extends InteractiveArea {
    //region attributes
    protected boolean needRefreshVisualContent = false;

    private static final HashMap<String, String> mSharedPrefAssociation = new HashMap<>();
    private static final ArrayList<String> mConfigKeys = new ArrayList<>();

    public static String getSharedPrefByKey( String key ) {
        if ( mSharedPrefAssociation.containsKey( key ) ) {
            return mSharedPrefAssociation.get( key );
        }
        return "";
    }

    public static boolean isConfigKey( String key ) {
        return mConfigKeys.contains( key );
    }
    //endregion

    public InteractiveAreaShortcut( final Context context, final String key, final String sharedPreference, final int type ) {
        super( context, key );
        setType( type );

        mConfigKeys.add( key );
        mSharedPrefAssociation.put( key, sharedPreference );
    }

    @Override
    public void setType( int type ) {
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
        if ( this.mIcon != null )
            canvas.drawBitmap(
                    this.mIcon,
                    x - this.mIcon.getWidth() / 2f,
                    y - this.mIcon.getHeight() / 2f,
                    paint
            );
    }

    private void replaceIcon( int resource ) {
        freeIconForRenew();

        this.mIcon = Utils.createScaledBitmap(
                ( (BitmapDrawable) mContext.getResources().getDrawable( resource ) ).getBitmap(),
                mIconFactor
        );
    }

    protected void initVisualContent() {
        switch ( mType ) {
            case 0:
                this.mText = "FLASH";
                break;

            case 3:
                this.mText = "ALARM";
                break;

            case 6:
                this.mText = "CALENDAR";
                break;

            case 5:
                this.mText = "G.MAPS";
                break;

            case 7:
                this.mText = "G.PLAY";
                break;

            case 1:
                this.mText = "SETTINGS";
                break;

            case 2:
                this.mText = "TRANSLATE";
                break;

            case 9:
                this.mText = "FIND.PHONE";
                break;

            case 4:
                this.mText = "TIMER";
                break;

            case 8:
                this.mText = "STOPWATCH";
                break;

            case 10:
                this.mText = "CUSTOM";
                this.mIcon = null;
                break;

            default:
                this.mText = "";
                this.mIcon = null;
        }
    }
}
