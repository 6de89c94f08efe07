/*
 * Draws one watch-face widget area: an icon, a text with an optional sub-text, and an optional
 * range gauge, all fed by a data bridge chosen from the widget type. setType filters the requested
 * type, then asks the user object for the matching bridge and calls freeIconForRenew. Each display
 * call resets the per-frame values and calls initVisualContent to fill the text and icon, and for
 * battery types the value and maximum. It then draws the text and icon in one of two layouts and
 * finishes with displayRange. The layout flags and offsets come from the small setter methods, and
 * every offset is multiplied by mScale when drawn.
 */
package fr.beldelin.wear.watch.framework.interactivearea;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeData;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;

public class InteractiveAreaWidget extends InteractiveArea {

    /**
     * These are pixel sizes that setAreaParameters recomputes from the scale;
     * mRangeComplicationSize is the radius of the range circle and the length of the range line.
     */
    protected int mFullWidgetPictureSize = 100;
    protected int mRangeComplicationSize = 50;

    protected BridgeData<?,?> mBridge = null;
    private final IInteractiveAreaUser mInteractiveAreaUser;
    /**
     * These are reset to 0 on every display call, and a gauge is drawn only when mMax differs from
     * mMin; in this class only the watch and mobile battery types set them.
     */
    protected float mMax;
    protected float mMin;
    protected float mVal;
    /**
     * When false, the icon is drawn with a null paint instead of iconPaint.
     */
    protected boolean mShouldBlendIcon=true;
    protected Bitmap mDisplayedIcon=null;

    /**
     * These offsets are in unscaled units: unique text is used when there is no sub-text,
     * text1/text2 for the two-line layout, icon for an icon shown beside text, and text-icon for
     * text next to an icon or in one-line mode.
     */
    private float mUniqueTextXOffset = 0f;
    private float mUniqueTextYOffset = 10f;
    private float mText1XOffset = 0f;
    private float mText1YOffset = -10f;
    private float mText2XOffset = 0f;
    private float mText2YOffset = 35f;
    private float mIconOffsetX = 0f;
    private float mIconOffsetY = -20f;
    private float mTextIconOffsetX = 0f;
    private float mTextIconOffsetY = 35f;
    protected float mRangeOffsetX = 0f;
    protected float mRangeOffsetY = 20f;

    private boolean mNoSubText = false;
    protected boolean mOneLineText = false;
    protected boolean mAcceptRange = true;
    protected boolean mRangedLine = false;
    protected boolean mRangedLineFromRight = false;
    protected boolean mKeepComplicationIcon = false;
    private final PathGiver mPathGiver;


    public InteractiveAreaWidget(Context context, IInteractiveAreaUser user, String name, int type, PathGiver pathGiver) {
        super(context,name);
        mPathGiver = pathGiver;
        mInteractiveAreaUser = user;
        setType(type);
    }

    /**
     * Weather returns its path only for complications; every type not listed, including the watch
     * battery, gets an empty string.
     */
    public String getDataPath(boolean complication) {
        switch (mType) {
            case BaseConfig.WIDGET_TYPE_WEATHER: return complication?mPathGiver.PATH_PHONE_WEATHER:"";
            case BaseConfig.WIDGET_TYPE_MOBILE: return mPathGiver.PATH_PHONE_BATTERY;
            case BaseConfig.WIDGET_TYPE_RUNNER: return mPathGiver.PATH_PHONE_STEPS_COUNT;
            case BaseConfig.WIDGET_TYPE_GMAIL: return mPathGiver.PATH_PHONE_GMAIL;
            case BaseConfig.WIDGET_TYPE_CALORIES: return mPathGiver.PATH_PHONE_CALORIES;
            case BaseConfig.WIDGET_TYPE_DISTANCE: return mPathGiver.PATH_PHONE_DISTANCE;
            default: return "";
        }
    }

    public String getAsText(WidgetFormatter wdgFormatter) {
        return mBridge.getAsText(wdgFormatter.getFormatter(mType));
    }

    /**
     * Example: a complication requested on a wear device below API level N (24) becomes NONE, as
     * does any type whose widget index is 0.
     */
    private int applyTypeConstraint(int type) {
        if ( AbstractApplication.getInstance().isWear() && type == BaseConfig.WIDGET_TYPE_COMPLICATION && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return BaseConfig.WIDGET_TYPE_NONE;
        if ( BaseConfig.getWidgetIndex(type) == 0 ) return BaseConfig.WIDGET_TYPE_NONE;
        return type;
    }

    @Override
    public void setType(int type) {

        type = applyTypeConstraint(type);

        // Because the constraint is applied first, requests that both map to the current type
        // return here and keep the existing bridge and icon.
        if (type == mType) return;

        super.setType(type);
        mBridge = mInteractiveAreaUser.getBridgeFromWidgetType(type);
        freeIconForRenew();
    }

    /**
     * The cast truncates, so rangeIconSize 33 at scale 1.5 gives 49 rather than 49.5.
     */
    public void setAreaParameters(float x, float y, float scale,float touchFactor, float iconFactor, float fullWidgetSize, float rangeIconSize) {
        super.setAreaParameters(x, y, scale, touchFactor, iconFactor);
        mFullWidgetPictureSize = (int) (fullWidgetSize * scale);
        mRangeComplicationSize = (int) (rangeIconSize * scale);
    }

    /**
     * The shorter overloads pass a null sub-text paint and/or onlyRange false to the full version.
     */
    public boolean display(Canvas c, WidgetFormatter wdgFormatter, boolean forceRefresh, Paint textPaint, Paint iconPaint, Paint rangePaint, Paint rangeFill) {
        return display(c,wdgFormatter,forceRefresh,textPaint,null,iconPaint,rangePaint,rangeFill,false);
    }
    public boolean display(Canvas c, WidgetFormatter wdgFormatter, boolean forceRefresh, Paint textPaint, Paint iconPaint, Paint rangePaint, Paint rangeFill, boolean onlyRange) {
        return display(c,wdgFormatter,forceRefresh,textPaint,null,iconPaint,rangePaint,rangeFill,onlyRange);
    }

    public boolean display(Canvas c, WidgetFormatter wdgFormatter, boolean forceRefresh, Paint textPaint,Paint subTextPaint, Paint iconPaint, Paint rangePaint, Paint rangeFill) {
        return display(c,wdgFormatter,forceRefresh,textPaint,subTextPaint,iconPaint,rangePaint,rangeFill,false);
    }


    /**
     * Returns whether a range gauge was drawn; a NONE widget draws nothing and returns false.
     */
    public boolean display(Canvas c, WidgetFormatter wdgFormatter, boolean forceRefresh, Paint textPaint,Paint subTextPaint, Paint iconPaint, Paint rangePaint, Paint rangeFill, boolean onlyRange) {
        if (mType == BaseConfig.WIDGET_TYPE_NONE) return false;

        // The reset stops values from the previous frame or type from drawing a stale gauge or
        // icon.
        mMax = 0;
        mMin = 0;
        mVal = 0;
        mDisplayedIcon = null;
        mText = "";
        mSubText="";
        mShouldBlendIcon=true;

        initVisualContent(wdgFormatter,forceRefresh);

        // Draw content
        if ( mOneLineText ) {
            // In one-line mode the icon is always centred on the position, whatever the text.
            if (mDisplayedIcon != null && !mDisplayedIcon.isRecycled())
                c.drawBitmap(mDisplayedIcon, mPosX - mDisplayedIcon.getWidth() / 2f, mPosY - mDisplayedIcon.getHeight() / 2f, !mShouldBlendIcon ? null : iconPaint);
            if ( !"".equals(mText) ) {
                if ( "".equals(mSubText) || mNoSubText ) {
                    c.drawText(mText, mPosX + mTextIconOffsetX  * mScale, mPosY + mTextIconOffsetY * mScale, textPaint);
                } else {
                    if ( subTextPaint != null ) {
                        // Left align places the sub-text right after the main text's measured
                        // width; right align ends the sub-text at the anchor and moves the main
                        // text left by the sub-text width.
                        if ( textPaint.getTextAlign() == Paint.Align.LEFT ) {
                            float xL = Utils.getWidthFromString(mText, textPaint);
                            c.drawText(mText, mPosX + mTextIconOffsetX  * mScale, mPosY + mTextIconOffsetY * mScale, textPaint);
                            c.drawText(" " + mSubText, mPosX + mTextIconOffsetX  * mScale + xL, mPosY + mTextIconOffsetY * mScale, subTextPaint);
                        } else if ( textPaint.getTextAlign() == Paint.Align.RIGHT ) {
                            float xL = Utils.getWidthFromString(" " + mSubText, subTextPaint);
                            c.drawText(mText, mPosX + mTextIconOffsetX  * mScale - xL, mPosY + mTextIconOffsetY * mScale, textPaint);
                            c.drawText(" " + mSubText, mPosX + mTextIconOffsetX  * mScale, mPosY + mTextIconOffsetY * mScale, subTextPaint);
                        } else {
                            // Centre align shifts each part by half the other's width: main width
                            // 40 and sub width 20 give main spanning x-30..x+10 and sub
                            // x+10..x+30.
                            float xL1 = Utils.getWidthFromString(mText, textPaint);
                            float xL2 = Utils.getWidthFromString(" " + mSubText, subTextPaint);
                            c.drawText(mText, mPosX + mTextIconOffsetX * mScale - xL2 / 2, mPosY + mTextIconOffsetY * mScale, textPaint);
                            c.drawText(" " + mSubText, mPosX + mTextIconOffsetX * mScale + xL1 / 2, mPosY + mTextIconOffsetY * mScale, subTextPaint);
                        }
                    } else
                        c.drawText(mText +" "+mSubText, mPosX+mTextIconOffsetX*mScale, mPosY+mTextIconOffsetY*mScale,  textPaint);
                }
            }
        }
        else {
            boolean drawIcon = false;
            // onlyRange suppresses the icon; the icon is centred when there is no text, otherwise
            // it is moved by the icon offsets.
            if (mDisplayedIcon != null && !mDisplayedIcon.isRecycled() && !onlyRange) {
                if ("".equals(mText))
                    c.drawBitmap(mDisplayedIcon, mPosX - mDisplayedIcon.getWidth() / 2f, mPosY - mDisplayedIcon.getHeight() / 2f, !mShouldBlendIcon ? null : iconPaint);
                else
                    c.drawBitmap(mDisplayedIcon, mPosX - mDisplayedIcon.getWidth() / 2f + mIconOffsetX * mScale, mPosY - mDisplayedIcon.getHeight() / 2f + mIconOffsetY * mScale, !mShouldBlendIcon ? null : iconPaint);
                drawIcon = true;
            }
            if (!"".equals(mText)) {
                // Standalone offsets are used when no icon was drawn or the icon is kept;
                // otherwise, and also whenever onlyRange is set, the text still draws at the
                // text-beside-icon offset.
                if (!onlyRange && (!drawIcon || mKeepComplicationIcon)) {
                    if ("".equals(mSubText) || mNoSubText) {
                        c.drawText(mText, mPosX + mUniqueTextXOffset * mScale, mPosY + mUniqueTextYOffset * mScale, textPaint);
                    } else {
                        // The sub-text falls back to textPaint when no sub-text paint is given.
                        Paint subPaint = (subTextPaint == null ? textPaint : subTextPaint);
                        c.drawText(mText, mPosX + mText1XOffset * mScale, mPosY + mText1YOffset * mScale, textPaint);
                        c.drawText(mSubText, mPosX + mText2XOffset * mScale, mPosY + mText2YOffset * mScale, subPaint);
                    }
                } else {
                    c.drawText(mText, mPosX + mTextIconOffsetX * mScale, mPosY + mTextIconOffsetY * mScale, textPaint);
                }
            }
        }

        return displayRange(c, rangePaint,rangeFill,onlyRange);
    }

    /**
     * Returns true only when a gauge was drawn. Right-to-left line takes priority over the
     * left-to-right line, and the circle is the default.
     */
    protected boolean displayRange(Canvas c, Paint rangePaint,Paint rangeFill, boolean onlyRange) {
        // Draw range if present
        if ( mAcceptRange ) {
            if (mMax != mMin) {
                if ( mRangedLineFromRight ) {
                    // Here x is the right end: posX 100, size 50, offset 0 gives x=125 and a track
                    // to 75; a value of 40 in 0..100 fills to 105.
                    final float x = mPosX + mRangeOffsetX*mScale+mRangeComplicationSize/2f;
                    final float y = mPosY + mRangeOffsetY*mScale;
                    c.drawLine(x, y, x-mRangeComplicationSize, y, rangePaint);
                    // The value is capped at mMax but not floored at mMin, so a value below mMin
                    // draws the fill past the start in the other direction.
                    float v = Math.min(mVal, mMax);
                    c.drawLine(x, y, x-(v - mMin) * mRangeComplicationSize / (mMax - mMin), y, rangeFill);
                }
                else if ( mRangedLine ) {
                    final float x = mPosX + mRangeOffsetX*mScale-mRangeComplicationSize/2f;
                    final float y = mPosY + mRangeOffsetY*mScale;
                    c.drawLine(x, y, x+mRangeComplicationSize, y, rangePaint);
                    float v = Math.min(mVal, mMax);
                    c.drawLine(x, y, x+(v - mMin) * mRangeComplicationSize / (mMax - mMin), y, rangeFill);
                }
                else {
                    // The circle has radius mRangeComplicationSize around the position; the arc
                    // starts at the top (-90) and a value of 25 in 0..100 sweeps 90 degrees.
                    RectF r = new RectF(mPosX - mRangeComplicationSize, mPosY - mRangeComplicationSize, mPosX + mRangeComplicationSize, mPosY + mRangeComplicationSize);
                    // Complete circle
                    c.drawArc(r, -90, 360, false, rangePaint);
                    // Actual value arc, capped to mMax
                    float v = Math.min(mVal, mMax);
                    c.drawArc(r, -90, (v - mMin) * 360 / (mMax - mMin), false, rangeFill);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fills mText, mDisplayedIcon and, for battery types, mVal and mMax for the current frame.
     */
    protected void initVisualContent(WidgetFormatter wdgFormatter, boolean forceRefresh) {
        if (mType == BaseConfig.WIDGET_TYPE_NONE ) {
            mText = "";
        } else {
            if (mType == BaseConfig.WIDGET_TYPE_WATCH || mType == BaseConfig.WIDGET_TYPE_MOBILE) {
                // The bridge is cast to BridgeBattery for both battery types, and intValue
                // truncates any fraction before the value is stored.
                mVal = ((BridgeBattery) mBridge).get().intValue();
                mMax = 100;
            }

            mText = mBridge.getAsText(wdgFormatter.getFormatter(mType));

            // The icon is rebuilt at mScale*mIconFactor only when mIcon is null, so it is cached
            // across frames until the bridge asks for a refresh.
            if ( mBridge.needIconRefresh() )
                freeIconForRenew();
            if ( mIcon == null)
                mIcon = mBridge.getBitmap(mScale*mIconFactor);
            mDisplayedIcon = mIcon;
        }
    }

    public boolean isNone() {
        return mType == BaseConfig.WIDGET_TYPE_NONE;
    }

    public BridgeData<?,?> getBridgeData() {
        return mBridge;
    }

    /**
     * This reflects the values left by the last display call, not the current bridge data.
     */
    public boolean isRanged() {
        return mMax != mMin;
    }

    public void keepComplicationIcon() {
        mKeepComplicationIcon = true;
    }

    public void noRange() {
        mAcceptRange = false;
    }

    public void noSubTextDisplay() {
        mNoSubText = true;
    }
    public void oneLineTextDisplay() {
        mOneLineText = true;
    }

    /**
     * x1,y1 move the icon when text is present; x2,y2 place text drawn beside the icon and the
     * one-line text.
     */
    public void setIconDisplayOffset(float x1, float y1, float x2, float y2) {
        mIconOffsetX=x1;
        mIconOffsetY=y1;
        mTextIconOffsetX=x2;
        mTextIconOffsetY=y2;
    }

    public void setRangeAsLine() {
        mRangedLine = true;
    }

    /**
     * When both line modes are set, the right-to-left line wins in displayRange.
     */
    public void setRangeAsLineFromRight() {
        mRangedLineFromRight = true;
    }

    public void setRangeLineDisplayOffset(float x,float y) {
        mRangeOffsetX = x;
        mRangeOffsetY = y;
    }

    public void setTextDisplayOffset(float x1, float y1, float x2, float y2) {
        mText1XOffset = x1;
        mText1YOffset = y1;
        mText2XOffset = x2;
        mText2YOffset = y2;
    }

    /**
     * This version sets only vertical offsets and leaves the x offsets unchanged.
     */
    public void setTextDisplayOffset(float y1, float y2, float y3) {
        mUniqueTextYOffset = y1;
        mText1YOffset = y2;
        mText2YOffset = y3;
    }

    public void setUniqueTextDisplayOffset(float x, float y) {
        mUniqueTextXOffset = x;
        mUniqueTextYOffset = y;
    }
}
