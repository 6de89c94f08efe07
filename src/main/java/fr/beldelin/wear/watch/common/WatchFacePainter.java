/*
 * Draws an analog and digital watch face onto a Canvas and keeps the bitmaps and Paint objects it
 * needs in step with the surface size, the shape, the ambient mode and the settings. The
 * constructor loads the source bitmaps, sets up the paints and builds the touch areas.
 * changeSurface and setRound then build the scaled bitmaps and place the areas, and both must run
 * before the first drawNow, because drawNow and generateBackground draw those bitmaps without
 * checking for null. drawNow paints a cached full-screen background and then layers on the second
 * ticks, the batteries, the digital time, the date, the widgets, the shortcut labels, the locker
 * and the hands. updateUiForKey and updateForAmbientMode change the shared paints and flags, which
 * later frames read.
 */
package fr.beldelin.wear.watch.common;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.PathGiver;
import fr.beldelin.wear.watch.framework.bridge.BridgeBattery;
import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaLocker;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaShortcut;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaToggle;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveAreaWidget;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Fills in the framework painter's hooks for this face: the scale factor, the surface and shape
 * setup, the settings keys, the ambient switch, background invalidation and the per-frame draw.
 * The hard-coded coordinates below are design units, and each one is multiplied by mScale before
 * use.
 */
public class WatchFacePainter extends AbstractWatchFacePainter {

    private static final String TAG = "WatchFacePainter";
    //
    // UI constants
    public static final int TOUCH_AREA_SIZE = 40;
    public static final float ICON_FACTOR = 0.5f;
    /**
     * Passed together with WIDGET_RANGE_COMPLICATION_SIZE to each complication's setAreaParameters
     * in changeSurface, in the same design units as the coordinates.
     */
    public static final float WIDGET_FULL_PICTURE_SIZE = 110.f;
    public static final float WIDGET_RANGE_COMPLICATION_SIZE = 56.f;


    /**
     * Passed to newComplication for the three dial complications; in this class they are only
     * forwarded.
     */
    public static final int LEFT_DIAL_COMPLICATION = 0;
    public static final int CENTER_DIAL_COMPLICATION = 1;
    public static final int RIGHT_DIAL_COMPLICATION = 2;

    // ****************************************************************************************
    // Attributes
    // ****************************************************************************************

    //
    // Miscellaneous elements to display
    public InteractiveAreaWidget mWBatteryWatch;
    /**
     * Supplies the phone battery level for the bar and the text drawn by drawNow; changeSurface
     * places its touch area at design point (450, 360), and the watch battery's area sits 100
     * units above it.
     */
    public InteractiveAreaWidget mWBatteryMobile;

    /**
     * The three complications are positioned in changeSurface and drawn only when mDataReady is
     * set; the WIDGET_* keys change their type only when mIsWidget is false.
     */
    public InteractiveAreaWidget mWidgetLeft;
    public InteractiveAreaWidget mWidgetCenter;
    public InteractiveAreaWidget mWidgetRight;

    /**
     * Corner shortcuts, whose positions depend on the screen shape and are set in setRound; each
     * SHORTCUT_* key changes a type and then asks the engine to recompute the watch face style.
     */
    public InteractiveAreaShortcut mShortcutTLeft;
    public InteractiveAreaShortcut mShortcutTRight;
    public InteractiveAreaShortcut mShortcutBLeft;
    public InteractiveAreaShortcut mShortcutBRight;

    /**
     * When mToggle.get() is true, drawNow returns before the hands are drawn; the locker is drawn
     * only while the locker option is on.
     */
    public InteractiveAreaToggle mToggle;
    public InteractiveAreaLocker mLocker;



    //
    // Bitmaps
    private Bitmap mBgScaledBitmap;
    /**
     * The ambient overlay and the two interactive overlays, which are rebuilt for the current
     * shape in setRound; generateBackground draws them, so setRound has to run first.
     */
    private Bitmap mBgAmbScaledBitmap;
    private Bitmap mBgOverScaledBitmap;
    private Bitmap mBgOver2ScaledBitmap;
    /**
     * Ambient-mode hour and minute hands; the variants without the A are the interactive ones, and
     * the Sh ones are their shadows.
     */
    private Bitmap mHoursAScaledBitmap;
    private Bitmap mMinutesAScaledBitmap;
    private Bitmap mHoursScaledBitmap;
    private Bitmap mMinutesScaledBitmap;
    private Bitmap mSecondsScaledBitmap;
    private Bitmap mHoursShScaledBitmap;
    private Bitmap mMinutesShScaledBitmap;
    private Bitmap mSecondsShScaledBitmap;
    /**
     * The colon of the digital time and its tint layer, scaled to 0.8 of mScale in changeSurface.
     */
    private Bitmap mNpScaledBitmap;
    private Bitmap mNpbScaledBitmap;
    /**
     * The four digit slots, from hour tens (1) to minute units (4), each with a base bitmap and a
     * b bitmap, both reloaded by getNb1..getNb4 only when the digit changes.
     */
    private Bitmap mNb1ScaledBitmap;
    private Bitmap mNb1bScaledBitmap;
    private Bitmap mNb2ScaledBitmap;
    private Bitmap mNb2bScaledBitmap;
    private Bitmap mNb3ScaledBitmap;
    private Bitmap mNb3bScaledBitmap;
    private Bitmap mNb4ScaledBitmap;
    private Bitmap mNb4bScaledBitmap;
    /**
     * Battery icons, drawn at 0.3 of mScale next to each bar.
     */
    private Bitmap mWatchSmallScaledBitmap;
    private Bitmap mPhoneSmallScaledBitmap;
    /**
     * Cached full-screen backgrounds, one per mode; null means generate on the next draw, which is
     * the state that needGenerateBackground* restores.
     */
    private Bitmap mGenBgInteractive;
    private Bitmap mGenBgAmbient;

    //
    // Drawables
    private Bitmap mPhoneBitmap;
    private Bitmap mWatchBitmap;
    /**
     * Unscaled source bitmaps kept from the constructor, so that every changeSurface scales from
     * the originals and never rescales an already scaled copy.
     */
    private Bitmap mHoursBitmap;
    private Bitmap mMinutesBitmap;
    private Bitmap mHoursABitmap;
    private Bitmap mMinutesABitmap;
    private Bitmap mNpBitmap;
    private Bitmap mNpbBitmap;
    private Bitmap mSecondsBitmap;
    private Bitmap mHoursShBitmap;
    private Bitmap mMinutesShBitmap;
    private Bitmap mSecondsShBitmap;

    //
    // Colors
    private int mElementsColor;
    /**
     * The colour that tints the background image; white means no tint (see setBgBlenderColor).
     */
    private int mInteractiveBlendBgColor;

    //
    // Fonts
    private Typeface test_font;
    private Typeface test_font4;

    //
    // Paint objects
    private Paint mTickColoredBattBigPaint;
    /**
     * A copy of the coloured tick paint that differs only in colour; both are handed to the
     * complications for their unfilled and filled parts.
     */
    private Paint mTickUnColoredBattBigPaint;
    private Paint mBackgroundPaint;
    /**
     * Draws the background image, carrying the optional blend-colour filter.
     */
    private Paint mBlenderBgPaint;
    private Paint mNeedlesPaint;
    /**
     * Draws the second hand tinted with the elements colour, while the hour and minute hands use
     * mNeedlesPaint without a filter while interactive.
     */
    private Paint mNeedlesSecPaint;
    /**
     * Multiplies the white digit overlays and the second background overlay by the elements
     * colour, or by the ambient colour in dimmed ambient.
     */
    private Paint mElementsPaint;
    private Paint mWidgetTextPaint;
    private Paint mBatteryTextPaint;
    private Paint mBatteryPaint;
    private Paint mShortcutTextPaint;
    private Paint mTwelveTipsPaint;
    private Paint mWidgetPicPaint;
    private Paint mDatePaint;
    private Paint mTzPaint;
    private Paint mTitlePaint;
    private Paint mSecondTitlePaint;
    private Paint mSecondPaint;

    //
    // Current state
    private int mBgIdx = 1;
    /**
     * When true, generateBackground skips the background image and leaves only the plain fill from
     * mBackgroundPaint.
     */
    private boolean mBgIsPlainColor = false;
    private int mBgPlainColor = Color.BLACK;
    /**
     * Set when BACKGROUND_IDX changes, so that generateBackground drops the old scaled background
     * and reloads it from mBgIdx.
     */
    private boolean mNeedRecycleBg = false;
    /**
     * Each field holds the digit index whose bitmaps are loaded in its slot; -1 means none, so the
     * next getNb call always reloads.
     */
    int mNeedRecycleNb1 = -1;
    int mNeedRecycleNb2 = -1;
    int mNeedRecycleNb3 = -1;
    int mNeedRecycleNb4 = -1;
    // ****************************************************************************************
    // UI
    // ****************************************************************************************

    public WatchFacePainter(Context context, IInteractiveAreaUser engine, PathGiver pathGiver,
                            BridgeConfig config, boolean isWidget) {
        // The superclass supplies mContext, mConfig, mWidgetFormatter, mIsWidget and the other
        // inherited fields used below, so this call has to come first.
        super(context, config, isWidget);
        // Registers a format per widget type: the two battery types print one value, and the
        // weather and distance types join two values.
        mWidgetFormatter.addFormatter(BaseConfig.WIDGET_TYPE_MOBILE, "%s");
        mWidgetFormatter.addFormatter(BaseConfig.WIDGET_TYPE_WATCH, "%s");
        mWidgetFormatter.addFormatter(BaseConfig.WIDGET_TYPE_WEATHER, "%s°%s");
        mWidgetFormatter.addFormatter(BaseConfig.WIDGET_TYPE_DISTANCE, "%s%s");
        //
        // Prepare the resources
        final Resources resources = mContext.getResources();


        // Each drawable is cast to BitmapDrawable, so these resources must be bitmaps; a vector or
        // other drawable would throw ClassCastException here.
        Drawable phoneDrawable =  resources.getDrawable(R.drawable.phone);
        mPhoneBitmap = ((BitmapDrawable) phoneDrawable).getBitmap();

        Drawable watchDrawable =  resources.getDrawable(R.drawable.watch);
        mWatchBitmap = ((BitmapDrawable) watchDrawable).getBitmap();

        Drawable houres1Drawable =  resources.getDrawable(R.drawable.hour1);
        mHoursBitmap = ((BitmapDrawable) houres1Drawable).getBitmap();

        Drawable minutes1Drawable =  resources.getDrawable(R.drawable.minute1);
        mMinutesBitmap = ((BitmapDrawable) minutes1Drawable).getBitmap();

        Drawable houres1aDrawable =  resources.getDrawable(R.drawable.hour1a);
        mHoursABitmap = ((BitmapDrawable) houres1aDrawable).getBitmap();

        Drawable minutes1aDrawable =  resources.getDrawable(R.drawable.minute1a);
        mMinutesABitmap = ((BitmapDrawable) minutes1aDrawable).getBitmap();

        Drawable npDrawable =  resources.getDrawable(R.drawable.np);
        mNpBitmap = ((BitmapDrawable) npDrawable).getBitmap();

        Drawable npbDrawable =  resources.getDrawable(R.drawable.npb);
        mNpbBitmap = ((BitmapDrawable) npbDrawable).getBitmap();

        Drawable secondsDrawable =  resources.getDrawable(R.drawable.seconds);
        mSecondsBitmap = ((BitmapDrawable) secondsDrawable).getBitmap();

        Drawable houres1Sh =  resources.getDrawable(R.drawable.hour1sh);
        mHoursShBitmap = ((BitmapDrawable) houres1Sh).getBitmap();

        Drawable minutes1Sh =  resources.getDrawable(R.drawable.minute1sh);
        mMinutesShBitmap = ((BitmapDrawable) minutes1Sh).getBitmap();

        Drawable secondsSh =  resources.getDrawable(R.drawable.secondssh);
        mSecondsShBitmap = ((BitmapDrawable) secondsSh).getBitmap();

        // Initialize the colors
        mAmbientColor = Color.WHITE;
        // The default elements colour comes from resources and is replaced later by the
        // ELEMENTS_COLOR key.
        mElementsColor = resources.getColor(R.color.red600_color_widgets_center);
        mInteractiveBlendBgColor = Color.WHITE;

        //
        // Initialize fonts
        test_font  = Typeface.createFromAsset(resources.getAssets(), "Roboto-BoldItalic.ttf");
        test_font4 = Typeface.createFromAsset(resources.getAssets(), "Roboto-Bol.ttf");
        //
        // Initialize the paint objects
        mTickColoredBattBigPaint = new Paint();
        // Stroke style, because these paints draw lines and arcs; the stroke width is set in
        // changeSurface once the scale is known.
        mTickColoredBattBigPaint.setAntiAlias(true);
        mTickColoredBattBigPaint.setStyle(Paint.Style.STROKE);
        mTickColoredBattBigPaint.setColor(mElementsColor);
        // The copy constructor brings over antialias and stroke style, so only the colour differs
        // from the coloured tick paint.
        mTickUnColoredBattBigPaint = new Paint(mTickColoredBattBigPaint);
        mTickUnColoredBattBigPaint.setColor(0x6FFFFFFF);

        // Apply background color
        // Configure Background paint with color
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        // Bitmap filtering smooths the background image when it is drawn.
        mBlenderBgPaint = new Paint();
        mBlenderBgPaint.setFilterBitmap(true);
        // Hands
        mNeedlesPaint = new Paint();
        mNeedlesPaint.setAntiAlias(true);
        mNeedlesPaint.setFilterBitmap(true);
        // Second hands
        mNeedlesSecPaint = new Paint();
        mNeedlesSecPaint.setAntiAlias(true);
        mNeedlesSecPaint.setFilterBitmap(true);
        // LightingColorFilter multiplies each RGB channel by the given colour and adds 0, so the
        // white parts of the second-hand bitmap take on exactly mElementsColor.
        mNeedlesSecPaint.setColorFilter(new LightingColorFilter(mElementsColor, 0));
        // Nb Elements
        mElementsPaint = new Paint();
        mElementsPaint.setFilterBitmap(true);
        mElementsPaint.setColorFilter(new LightingColorFilter(mElementsColor, 0));
        // Widgets
        mWidgetTextPaint = new Paint();
        mWidgetTextPaint.setStyle(Paint.Style.FILL);
        mWidgetTextPaint.setColor(Color.WHITE);
        mWidgetTextPaint.setAntiAlias(true);
        mWidgetTextPaint.setTypeface(test_font);
        mWidgetTextPaint.setTextAlign(Paint.Align.CENTER);
        // Battery text
        mBatteryTextPaint = new Paint();
        mBatteryTextPaint.setStyle(Paint.Style.FILL);
        mBatteryTextPaint.setAntiAlias(true);
        mBatteryTextPaint.setTextAlign(Paint.Align.LEFT);
        mBatteryTextPaint.setTypeface(test_font);
        mBatteryTextPaint.setColor(Color.WHITE);
        // Battery elements
        mBatteryPaint = new Paint();
        mBatteryPaint.setStyle(Paint.Style.FILL);
        mBatteryPaint.setAntiAlias(true);
        mBatteryPaint.setColor(mElementsColor);
        // TEXT - SHORTCUT
        mShortcutTextPaint = new Paint();
        mShortcutTextPaint.setStyle(Paint.Style.FILL);
        // The shortcut text colour is restored from this same resource when ambient mode ends.
        mShortcutTextPaint.setColor(resources.getColor(R.color.shortcut));
        mShortcutTextPaint.setAntiAlias(true);
        mShortcutTextPaint.setTextAlign(Paint.Align.CENTER);
        mShortcutTextPaint.setTypeface(test_font4);
        // TEXT - Twelve
        mTwelveTipsPaint = new Paint();
        mTwelveTipsPaint.setStyle(Paint.Style.FILL);
        mTwelveTipsPaint.setColor(Color.WHITE);
        mTwelveTipsPaint.setAntiAlias(true);
        mTwelveTipsPaint.setTextAlign(Paint.Align.RIGHT);
        mTwelveTipsPaint.setTypeface(test_font);
        // IMG - Widget
        mWidgetPicPaint = new Paint();
        mWidgetPicPaint.setFilterBitmap(true);
        // A white multiplier leaves pixels unchanged; updateForAmbientMode swaps in the ambient
        // colour and then removes the filter again.
        mWidgetPicPaint.setColorFilter(new LightingColorFilter(Color.WHITE, 0));
        // TEXT - DATE
        mDatePaint = new Paint();
        mDatePaint.setStyle(Paint.Style.FILL);
        mDatePaint.setColor(Color.WHITE);
        mDatePaint.setAntiAlias(true);
        mDatePaint.setTextAlign(Paint.Align.CENTER);
        mDatePaint.setTypeface(test_font);
        // TEXT - TZ
        mTzPaint = new Paint(mDatePaint);
        // TEXT - Title
        mTitlePaint = new Paint();
        mTitlePaint.setStyle(Paint.Style.FILL);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.LEFT);
        mTitlePaint.setTypeface(test_font);
        // TEXT - Second title
        mSecondTitlePaint = new Paint(mTitlePaint);
        // Copies the title paint and then overrides only the alignment and colour; the text size
        // is set in changeSurface.
        mSecondTitlePaint.setTextAlign(Paint.Align.CENTER);
        mSecondTitlePaint.setColor(Color.LTGRAY);
        // Second
        mSecondPaint = new Paint();
        mSecondPaint.setColor(mElementsColor);
        mSecondPaint.setAntiAlias(true);
        mSecondPaint.setStyle(Paint.Style.FILL);

        //
        // Battery widgets and complications
        mWBatteryWatch = newWidget(engine, "BATT_WATCH", BaseConfig.WIDGET_TYPE_WATCH, pathGiver);
        // The phone battery widget, built through newWidget like the watch battery, so a subclass
        // can change both.
        mWBatteryMobile = newWidget(engine, "BATT_MOBILE", BaseConfig.WIDGET_TYPE_MOBILE, pathGiver);

        // The left and right complications start with no type, while the centre one starts as
        // weather.
        mWidgetLeft = newComplication(engine, "WIDGET_LEFT", BaseConfig.WIDGET_TYPE_NONE, LEFT_DIAL_COMPLICATION, pathGiver);
        mWidgetCenter = newComplication(engine, "WIDGET_CENTER", BaseConfig.WIDGET_TYPE_WEATHER, CENTER_DIAL_COMPLICATION, pathGiver);
        mWidgetRight = newComplication(engine, "WIDGET_RIGHT", BaseConfig.WIDGET_TYPE_NONE, RIGHT_DIAL_COMPLICATION, pathGiver);

        // Create shortcuts for left and right upper corners
        mShortcutTLeft = newShortcut("SHORTCUT_TLEFT", "CUSTOM_SHORTCUT_VALUE0", BaseConfig.SHORTCUT_FLASHLIGHT);
        // Default shortcut types per corner; the second argument names the stored parameter that
        // holds each custom value.
        mShortcutTRight = newShortcut("SHORTCUT_TRIGHT", "CUSTOM_SHORTCUT_VALUE1", BaseConfig.SHORTCUT_TIMER);
        // Create shortcuts for left and right lower corners
        mShortcutBLeft = newShortcut("SHORTCUT_BLEFT", "CUSTOM_SHORTCUT_VALUE2", BaseConfig.SHORTCUT_DESKCLOCK);
        mShortcutBRight = newShortcut("SHORTCUT_BRIGHT", "CUSTOM_SHORTCUT_VALUE3", BaseConfig.SHORTCUT_STOPWATCH);


        // The toggle and locker are built directly, not through factory methods.
        mToggle = new InteractiveAreaToggle(mContext, "KEY_TOGGLE");
        mLocker = new InteractiveAreaLocker(mContext, "KEY_LOCKER");
    }

    /**
     * A protected factory so that subclasses can build complications differently; here it builds
     * the same kind of widget as newWidget.
     */
    protected InteractiveAreaWidget newComplication(IInteractiveAreaUser engine, String code, int defaultType, int complicationId, PathGiver pathGiver) {
        return new InteractiveAreaWidget(mContext, engine, code, defaultType, pathGiver);
    }

    /**
     * Factory for the battery widgets, which shares its constructor call with newComplication.
     */
    protected InteractiveAreaWidget newWidget(IInteractiveAreaUser engine, String code, int defaultType, PathGiver pathGiver) {
        return new InteractiveAreaWidget(mContext, engine, code, defaultType, pathGiver);
    }

    /**
     * Factory for the four corner shortcuts.
     */
    protected InteractiveAreaShortcut newShortcut(String code, String paramName, int defaultType) {
        return new InteractiveAreaShortcut(mContext, code, paramName, defaultType);
    }

    /**
     * Maps the 600-unit design width to the real width; for a 390 px surface the factor is 390 /
     * 600 = 0.65.
     */
    @Override
    protected float getScale() { return mWidth / 600.f; }

    /**
     * Rebuilds everything that depends on size: touch areas, scaled bitmaps, stroke widths and
     * text sizes. It first sets all four digit caches to -1 so the next drawNow rescales the
     * digits at the new size.
     */
    @Override
    public void changeSurface() {
        // Apply scale to all metrics!
        mNeedRecycleNb1 = mNeedRecycleNb2 = mNeedRecycleNb3 = mNeedRecycleNb4 = -1;

        final Resources resources = mContext.getResources();

        //
        // Adjustable areas
        // - Locker
        mLocker.setAreaParameters(440*mScale, 180*mScale, mScale, TOUCH_AREA_SIZE, 0.8f);
        // - Toggle
        mToggle.setAreaParameters(mWidth / 2, mHeight / 2, mScale, TOUCH_AREA_SIZE, 0.5f);
        // - Battery
        mWBatteryMobile.setAreaParameters(450*mScale, 360*mScale, mScale, TOUCH_AREA_SIZE, 0.5f);
        // The watch battery area is placed 100 design units above the phone battery area, matching
        // the watch bar drawn at y 229–239.
        mWBatteryWatch.setAreaParameters(450*mScale, 260*mScale, mScale, TOUCH_AREA_SIZE, 0.5f);
        // Complication
        mWidgetLeft.setAreaParameters(300*mScale, 413*mScale, mScale, TOUCH_AREA_SIZE, 0.5f,WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        // The centre complication sits at (185, 300), which is also the pivot of the second dots,
        // so the dots ring around it.
        mWidgetCenter.setAreaParameters(185*mScale, 300*mScale, mScale, TOUCH_AREA_SIZE, 0.5f,WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);
        mWidgetRight.setAreaParameters(300*mScale, 190*mScale, mScale, TOUCH_AREA_SIZE, 0.5f,WIDGET_FULL_PICTURE_SIZE, WIDGET_RANGE_COMPLICATION_SIZE);

        //
        // Create scaled bitmaps
        mHoursScaledBitmap = Bitmap.createScaledBitmap(mHoursBitmap, (int)(mHoursBitmap.getWidth() * mScale), (int)(mHoursBitmap.getHeight() * mScale), true);
        // Each hand and shadow is scaled by mScale alone, so its size follows the surface width.
        mHoursAScaledBitmap = Bitmap.createScaledBitmap(mHoursABitmap, (int)(mHoursABitmap.getWidth() * mScale), (int)(mHoursABitmap.getHeight() * mScale), true);
        mHoursShScaledBitmap = Bitmap.createScaledBitmap(mHoursShBitmap, (int)(mHoursShBitmap.getWidth() * mScale), (int)(mHoursShBitmap.getHeight() * mScale), true);
        mMinutesScaledBitmap = Bitmap.createScaledBitmap(mMinutesBitmap, (int)(mMinutesBitmap.getWidth() * mScale), (int)(mMinutesBitmap.getHeight() * mScale), true);
        mMinutesAScaledBitmap = Bitmap.createScaledBitmap(mMinutesABitmap, (int)(mMinutesABitmap.getWidth() * mScale), (int)(mMinutesABitmap.getHeight() * mScale), true);
        mMinutesShScaledBitmap = Bitmap.createScaledBitmap(mMinutesShBitmap, (int)(mMinutesShBitmap.getWidth() * mScale), (int)(mMinutesShBitmap.getHeight() * mScale), true);
        mSecondsScaledBitmap = Bitmap.createScaledBitmap(mSecondsBitmap, (int)(mSecondsBitmap.getWidth() * mScale), (int)(mSecondsBitmap.getHeight() * mScale), true);
        mSecondsShScaledBitmap = Bitmap.createScaledBitmap(mSecondsShBitmap, (int)(mSecondsShBitmap.getWidth() * mScale), (int)(mSecondsShBitmap.getHeight() * mScale), true);
        // The colon is scaled to 0.8 of mScale, the same factor getNb uses for the digits, so all
        // parts of the time keep matching heights.
        mNpScaledBitmap = Bitmap.createScaledBitmap(mNpBitmap, (int)(mNpBitmap.getWidth() * mScale * 0.8f), (int)(mNpBitmap.getHeight() * mScale * 0.8f), true);
        mNpbScaledBitmap = Bitmap.createScaledBitmap(mNpbBitmap, (int)(mNpbBitmap.getWidth() * mScale * 0.8f) , (int)(mNpbBitmap.getHeight() * mScale * 0.8f), true);

        // A 100 px icon on a 600 px surface becomes 30 px (100 × 1.0 × 0.3).
        mWatchSmallScaledBitmap = Bitmap.createScaledBitmap(mWatchBitmap, (int)(mWatchBitmap.getWidth() * mScale * 0.3f), (int)(mWatchBitmap.getHeight() * mScale * 0.3f), true);
        mPhoneSmallScaledBitmap = Bitmap.createScaledBitmap(mPhoneBitmap, (int)(mPhoneBitmap.getWidth() * mScale * 0.3f), (int)(mPhoneBitmap.getHeight() * mScale * 0.3f), true);

        // Create background at the right ratio
        TypedArray arrayOfBg = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
        // The background index is read through a TypedArray, which is recycled once the drawable
        // has been taken out.
        Drawable backgroundDrawable = arrayOfBg.getDrawable(mBgIdx);
        arrayOfBg.recycle();
        Bitmap BitmapDeBg = ((BitmapDrawable) backgroundDrawable).getBitmap();
        // This scaled background replaces the previous reference without recycling it;
        // generateBackground reloads it only when mNeedRecycleBg is set or the field is null.
        mBgScaledBitmap = Bitmap.createScaledBitmap(BitmapDeBg, (int) (BitmapDeBg.getWidth() * mScale), (int) (BitmapDeBg.getHeight() * mScale), true);

        // Paint objects
        mSecondPaint.setStrokeWidth(4 * mScale);
        // Stroke widths are 4 design units, so the second dots and complication ticks grow with
        // the screen.
        mTickColoredBattBigPaint.setStrokeWidth(4 * mScale);
        mTickUnColoredBattBigPaint.setStrokeWidth(4 * mScale);

        // UI - Text
        final float ratio = mWidth/320f;
        // Text uses a different base width (320) from the geometry (600); on a 400 px surface the
        // ratio is 1.25 while mScale is about 0.67.
        Logger.d(TAG, "changeSurface: ratio = "+ratio);
        // getDimension already returns pixels for the device density, and multiplying by the ratio
        // makes the text follow the surface width as well.
        mTwelveTipsPaint.setTextSize(ratio * resources.getDimension(R.dimen.mTwelveTipsPaint));
        mDatePaint.setTextSize(ratio * resources.getDimension(R.dimen.mDatePaint));
        mTzPaint.setTextSize(ratio * resources.getDimension(R.dimen.mTzPaint));
        mWidgetTextPaint.setTextSize(ratio * resources.getDimension(R.dimen.mWidgetTextPaint));
        mShortcutTextPaint.setTextSize(ratio * resources.getDimension(R.dimen.mShortcutTextPaint));
        mBatteryTextPaint.setTextSize(ratio * resources.getDimension(R.dimen.mBatteryTextPaint));
        mTitlePaint.setTextSize(ratio * resources.getDimension(R.dimen.mTitlePaint));
        mSecondTitlePaint.setTextSize(ratio * resources.getDimension(R.dimen.mSecondTitlePaint));
    }

    /**
     * A white blend colour removes the filter, so the image draws unchanged; any other colour is
     * combined with the image in OVERLAY mode.
     */
    private void setBgBlenderColor() {
        if (mInteractiveBlendBgColor == Color.WHITE) {
            mBlenderBgPaint.setColorFilter(null);
        } else {
            mBlenderBgPaint.setColorFilter(new PorterDuffColorFilter(mInteractiveBlendBgColor, PorterDuff.Mode.OVERLAY));
        }
    }

    /**
     * Dimmed ambient (ambient with getAmbientFull() not equal to 2) paints every element in the
     * ambient colour; otherwise the elements colour is used. Because it reads the current mode, it
     * is called both on mode changes and on colour changes.
     */
    private void setElementsColor() {
        if ((isInAmbientMode()) && (mConfig.getAmbientFull() != 2)) {
            mSecondPaint.setColor(mAmbientColor);
            mElementsPaint.setColorFilter(new LightingColorFilter(mAmbientColor, 0));
            mNeedlesSecPaint.setColorFilter(new LightingColorFilter(mAmbientColor, 0));
            mBatteryPaint.setColor(mAmbientColor);
            mTickColoredBattBigPaint.setColor(mAmbientColor);
        } else {
            mElementsPaint.setColorFilter(new LightingColorFilter(mElementsColor, 0));
            mNeedlesSecPaint.setColorFilter(new LightingColorFilter(mElementsColor, 0));
            mSecondPaint.setColor(mElementsColor);
            mBatteryPaint.setColor(mElementsColor);
            mTickColoredBattBigPaint.setColor(mElementsColor);
        }
    }

    /**
     * In dimmed ambient the background fill is black no matter which plain colour is chosen; the
     * fill is baked into the cached background at generation time.
     */
    private void setBgPlainColor() {
        if ((isInAmbientMode()) && (mConfig.getAmbientFull() != 2)) {
            mBackgroundPaint.setColor(Color.BLACK);
        } else {
            mBackgroundPaint.setColor(mBgPlainColor);
        }
    }

    /**
     * Returns true when a key was handled here and otherwise passes it to the superclass.
     * Background keys change only fields and paints, so a cached background shows the change only
     * after needGenerateBackground* clears it.
     */
    @Override
    public boolean updateUiForKey(IInteractiveAreaUser engine, String key, int value) {

        // A value of 1 selects the plain-colour background, and any other value selects the image.
        if (key.equals("BACKGROUND_SW")) {
            mBgIsPlainColor = (value == 1);
            return true;
        }

        if (key.equals("BACKGROUND_COL")) {
            // The comparison skips paint updates when the same colour is sent again.
            if (value != mBgPlainColor) {
                Logger.d(TAG, "updateUiForKey: mBgPlainColor value=" + value);
                mBgPlainColor = value;
                setBgPlainColor();
            }
            return true;
        }

        if (key.equals("BACKGROUND_IDX")) {
            // Only the index and a flag are stored here; the bitmap itself is reloaded in
            // generateBackground.
            if (mBgIdx != value) {
                mBgIdx = value;
                mNeedRecycleBg = true;
                Logger.d(TAG, "updateUiForKey: Update Bg");
            }
            return true;
        }

        if (key.equals("ELEMENTS_COLOR")) {
            // The change is pushed into every paint that uses the elements colour, through
            // setElementsColor, which respects the current mode.
            if (value != mElementsColor) {
                Logger.d(TAG, "updateUiForKey: mElementsColor value=" + value);
                mElementsColor = value;
                setElementsColor();
            }
            return true;
        }

        if (key.equals("BG_BLEND_COLOR")) {
            if (value != mInteractiveBlendBgColor) {
                Logger.d(TAG, "updateUiForKey: mInteractiveBlendBgColor value=" + value);
                mInteractiveBlendBgColor = value;
                setBgBlenderColor();
            }
            return true;
        }

        // Shortcut changes ask the engine to recompute the watch face style after the type is set.
        if (key.equals("SHORTCUT_TLEFT")) {
            mShortcutTLeft.setType(value);
            engine.computeWatchFaceStyle();
            return true;
        }
        if (key.equals("SHORTCUT_TRIGHT")
        ) {
            mShortcutTRight.setType(value);
            engine.computeWatchFaceStyle();
            return true;
        }
        if (key.equals("SHORTCUT_BRIGHT")
        ) {
            mShortcutBRight.setType(value);
            engine.computeWatchFaceStyle();
            return true;
        }
        if (key.equals("SHORTCUT_BLEFT")
        ) {
            mShortcutBLeft.setType(value);
            engine.computeWatchFaceStyle();
            return true;
        }
        // Complication types are ignored when mIsWidget is true; such keys then go on to the
        // superclass.
        if (!mIsWidget && key.equals("WIDGET_LEFT")) {
            mWidgetLeft.setType(value);
            return true;
        }
        if (!mIsWidget && key.equals("WIDGET_CENTER")) {
            mWidgetCenter.setType(value);
            return true;
        }
        if (!mIsWidget && key.equals("WIDGET_RIGHT")) {
            mWidgetRight.setType(value);
            return true;
        }
        return super.updateUiForKey(engine, key, value);
    }

    /**
     * Switches the text colours, image filters and antialiasing between the two modes. Entering
     * ambient also turns antialias off when mLowBitAmbient is set, and leaving ambient turns it
     * back on for every paint listed, whatever its state was before.
     */
    @Override
    public void updateForAmbientMode(boolean ambient) {
        // Color
        if (ambient) {
            // The shared helpers choose the colours based on isInAmbientMode(), so they depend on
            // the mode already being set when this runs.
            setElementsColor();
            setBgPlainColor();
            mShortcutTextPaint.setColor(mAmbientColor);

            mDatePaint.setColor(mAmbientColor);
            mTzPaint.setColor(mAmbientColor);
            mWidgetTextPaint.setColor(mAmbientColor);
            mTwelveTipsPaint.setColor(mAmbientColor);
            mBatteryTextPaint.setColor(mAmbientColor);

            mNeedlesPaint.setColorFilter(new LightingColorFilter(mAmbientColor, 0));
            mWidgetPicPaint.setColorFilter(new LightingColorFilter(mAmbientColor, 0));
            // With low-bit ambient, antialias is turned off on most paints; mNeedlesPaint,
            // mNeedlesSecPaint and mBlenderBgPaint keep theirs.
            if (mLowBitAmbient) {
                mBackgroundPaint.setAntiAlias(false);
                mWidgetTextPaint.setAntiAlias(false);
                mWidgetPicPaint.setAntiAlias(false);
                mShortcutTextPaint.setAntiAlias(false);
                mBatteryTextPaint.setAntiAlias(false);
                mBatteryPaint.setAntiAlias(false);
                mTwelveTipsPaint.setAntiAlias(false);
                mDatePaint.setAntiAlias(false);
                mTzPaint.setAntiAlias(false);
                mTitlePaint.setAntiAlias(false);
                mSecondTitlePaint.setAntiAlias(false);
                mSecondPaint.setAntiAlias(false);
                mElementsPaint.setAntiAlias(false);
            }
        } else {
            setElementsColor();
            setBgPlainColor();
            // The shortcut colour is reloaded from resources because ambient mode overwrote it
            // with mAmbientColor.
            mShortcutTextPaint.setColor(mContext.getResources().getColor(R.color.shortcut));
            mBatteryTextPaint.setColor(Color.WHITE);
            mDatePaint.setColor(Color.WHITE);
            mTzPaint.setColor(Color.WHITE);
            mWidgetTextPaint.setColor(Color.WHITE);
            mTwelveTipsPaint.setColor(Color.WHITE);
            mNeedlesPaint.setColorFilter(null);
            mWidgetPicPaint.setColorFilter(null);
            mBackgroundPaint.setAntiAlias(true);
            mWidgetTextPaint.setAntiAlias(true);
            mWidgetPicPaint.setAntiAlias(true);
            mShortcutTextPaint.setAntiAlias(true);
            mBatteryTextPaint.setAntiAlias(true);
            mBatteryPaint.setAntiAlias(true);
            mTwelveTipsPaint.setAntiAlias(true);
            mDatePaint.setAntiAlias(true);
            mTzPaint.setAntiAlias(true);
            mTitlePaint.setAntiAlias(true);
            mSecondTitlePaint.setAntiAlias(true);
            mSecondPaint.setAntiAlias(true);
            mElementsPaint.setAntiAlias(true);
        }
    }

    /**
     * Places the corner shortcuts for the shape and builds the shape-specific overlays at the
     * current mScale. It reads mWidth, mHeight and mScale, so the positions and bitmaps match the
     * size those fields hold at the time of the call.
     */
    @Override
    public void setRound(boolean round) {
        super.setRound(round);
        // Adjust shortcut position
        if (round) {
            // On round screens the shortcuts sit 119 units in from the sides and 114 from the top
            // and bottom; for example, the top-right shortcut on a 600 px screen is at (481, 114).
            mShortcutTLeft.setAreaParameters(  119 * mScale,  114 * mScale,mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutTRight.setAreaParameters( mWidth - (119 * mScale), 114 * mScale, mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutBLeft.setAreaParameters(  119 * mScale, mHeight - (114 * mScale),mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutBRight.setAreaParameters(mWidth - (119 * mScale),  mHeight - (114 * mScale), mScale, TOUCH_AREA_SIZE, 0.5f);
        } else {
            // On square screens the shortcuts are 80 units either side of the centre line, near
            // the top (58) and bottom (558) edges.
            mShortcutTLeft.setAreaParameters( mWidth / 2 - (80 * mScale), 58 * mScale,mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutTRight.setAreaParameters(mWidth / 2 + (80 * mScale), 58 * mScale,mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutBLeft.setAreaParameters( mWidth / 2 - (80 * mScale), 558 * mScale,mScale, TOUCH_AREA_SIZE, 0.5f);
            mShortcutBRight.setAreaParameters(mWidth / 2 + (80 * mScale), 558 * mScale,mScale, TOUCH_AREA_SIZE, 0.5f);
        }
        // Create backgrounds at the right ratio
        final Resources resources = mContext.getResources();
        final Drawable bgAmbDrawable;
        final Drawable bgOverDrawable;
        final Drawable bgOver2Drawable;
        // This reads mIsRound, not the round argument; both choices pick three overlays of the
        // same kind.
        if (mIsRound) {
            bgAmbDrawable = resources.getDrawable(R.drawable.overlayambientround);
            bgOverDrawable = resources.getDrawable(R.drawable.bgoverlayround);
            bgOver2Drawable = resources.getDrawable(R.drawable.bgoverlay2round);
        } else {
            bgAmbDrawable = resources.getDrawable(R.drawable.overlayambientsquare);
            bgOverDrawable = resources.getDrawable(R.drawable.bgoverlaysquare);
            bgOver2Drawable = resources.getDrawable(R.drawable.bgoverlay2square);
        }

        // Each overlay is scaled by mScale, so an overlay drawn for 600 design units fills the
        // screen width.
        final Bitmap bitmapForBgAmb = ((BitmapDrawable) bgAmbDrawable).getBitmap();
        mBgAmbScaledBitmap = Bitmap.createScaledBitmap(bitmapForBgAmb, (int) (bitmapForBgAmb.getWidth() * mScale), (int) (bitmapForBgAmb.getHeight() * mScale), true);

        final Bitmap bitmapForBgOver = ((BitmapDrawable) bgOverDrawable).getBitmap();
        mBgOverScaledBitmap = Bitmap.createScaledBitmap(bitmapForBgOver, (int) (bitmapForBgOver.getWidth() * mScale), (int) (bitmapForBgOver.getHeight() * mScale), true);

        final Bitmap bitmapForBg2Over = ((BitmapDrawable) bgOver2Drawable).getBitmap();
        mBgOver2ScaledBitmap = Bitmap.createScaledBitmap(bitmapForBg2Over, (int) (bitmapForBg2Over.getWidth() * mScale), (int) (bitmapForBg2Over.getHeight() * mScale), true);
    }

    /**
     * Recycles and clears the ambient cache so drawNow builds it again; recycling frees the pixel
     * memory, so the old bitmap must not be drawn afterwards.
     */
    @Override
    public void needGenerateBackgroundAmbient() {
        if (mGenBgAmbient != null) {
            mGenBgAmbient.recycle();
            mGenBgAmbient = null;
        }
    }

    /**
     * The same as the ambient version, for the interactive background.
     */
    @Override
    public void needGenerateBackgroundInteractive() {
        if (mGenBgInteractive != null) {
            mGenBgInteractive.recycle();
            mGenBgInteractive = null;
        }
    }

    /**
     * Draws one frame in layers, each later layer on top of earlier ones: background, second dots,
     * batteries, second time zone, digital time, date line and date, complications, shortcut
     * labels, locker, and then the hands unless the toggle is on. Many layers also show in ambient
     * when getAmbientFull() is 2 or when their own ambient option is set.
     */
    @Override
    protected void drawNow(Canvas canvas) {
        // Draw H M S
        final int realScreenHeight = mHeight;  // Real device height
        // The centre point below is half the width and half the height, the pivot for every hand.
        final int realScreenWidth = mWidth;     // Real device width

        // ********** Compute elements position    **********

        final float cx = realScreenWidth / 2.f;
        final float cy = realScreenHeight / 2.f;

        // Time
        int hours = mTime.getHours();
        int minutes = mTime.getMinutes();
        int seconds = mTime.getSeconds();
        // Milliseconds are used only for the smooth second hand.
        int milliSeconds = mTime.getMilliSeconds();


        // ********** Background for current AMBIENT MODE **********

        // true when interactive (not in ambient mode)
        boolean isInteractive = !isInAmbientMode();
        // In the checks below, an ambientFull value of 2 makes ambient draw like interactive mode,
        // and any non-zero value lets the phone battery and the complications show.
        int ambientFull = mConfig.getAmbientFull();
        if (isInteractive) {
            // The background is generated once and reused until the matching
            // needGenerateBackground* method clears it.
            if (mGenBgInteractive == null) {
                mGenBgInteractive = generateBackground(true);
            }
            canvas.drawBitmap(mGenBgInteractive, 0, 0, null);
        } else {
            // Ambient
            if (mGenBgAmbient == null) {
                // When ambientFull is 2, the ambient background is generated in colour mode, the
                // same as the interactive one.
                mGenBgAmbient = generateBackground((ambientFull == 2));
            }
            canvas.drawBitmap(mGenBgAmbient, 0, 0, null);
        }

        // ********** Draw (SUBSET 1 - second dots)           **********
        if (mConfig.getDisplaySecondDots() && (isInteractive || ambientFull == 2)) {
            // Interactive faces draw one tick per elapsed second, and widgets or full ambient draw
            // all 60; at 15 s, 15 ticks are drawn, centred from 3° to 87°.
            int dotCount = (!mIsWidget && isInteractive) ? seconds : 60;
            canvas.save();
            // The first 3° shift puts each tick in the middle of its 6° slot, not on the slot
            // boundary.
            canvas.rotate(3, 185 * mScale, 300 * mScale);
            for (int loop = 0; loop < dotCount; loop++) {
                // A 6-unit horizontal tick 80 units above the pivot at (185, 300), so the ticks
                // form a ring of radius 80 around the centre complication.
                canvas.drawLine(182 * mScale, 220 * mScale, 188 * mScale, 220 * mScale, mSecondPaint);
                // Each tick rotates the canvas 6 more degrees; the save and restore around the
                // loop undo the accumulated rotation.
                canvas.rotate(6, 185 * mScale, 300 * mScale);
            }
            canvas.restore();
        }

        // ********** Draw (SUBSET 1 bis - BATTERY)           **********
        if (isInteractive || ambientFull == 2 ||
                mConfig.getBatteryAmb()) {

            // Watch elements
            if (!mConfig.getHideBattW()) {
                // The bar track is filled with the background paint, which is black in dimmed
                // ambient, so the bar stays readable on the image.
                canvas.drawRect(new RectF((378 * mScale), (229 * mScale),
                                (498 * mScale), (239 * mScale)),
                        mBackgroundPaint);
                // The icon uses the widget picture paint, so it takes the ambient colour filter in
                // ambient mode.
                canvas.drawBitmap(mWatchSmallScaledBitmap, (504 * mScale), (224 * mScale), mWidgetPicPaint);

                // The level is taken as a percentage; for example, 50 gives 0.5, so the bar fills
                // 60 of its 120 units, from x 378 to 438.
                float battProg = (((BridgeBattery) mWBatteryWatch.getBridgeData()).get() / 100.f);
                // The fill bar is 5 units tall inside the 10-unit track.
                canvas.drawRect(new RectF((378 * mScale), (231 * mScale),
                                (378 * mScale) + (battProg * 120 * mScale), (236 * mScale)),
                        mBatteryPaint);
                // Five 2-unit markers every 30 units (x 378, 408, 438, 468, 498) divide the bar
                // into quarters; they use mDatePaint for its colour.
                for (int loop = 0; loop < 5; loop++) {
                    canvas.drawRect(new RectF((378 * mScale) + mScale * (loop * 30), (227 * mScale),
                                    (380 * mScale) + (loop * 30) * mScale, (241 * mScale)),
                            mDatePaint);
                }
                // The level text sits right of the icon, at x 524, formatted by the watch battery
                // formatter.
                canvas.drawText((mWBatteryWatch.getAsText(mWidgetFormatter)),
                        (524 * mScale), (242 * mScale),
                        mBatteryTextPaint);
            }
            // Mobile elements

            if (!mConfig.getHideBattM() && (isInteractive || mConfig.getAmbientFull() != 0) ) {
                // The phone battery uses the same layout 154 units lower, but appears in ambient
                // only when getAmbientFull() is non-zero.
                canvas.drawRect(new RectF((378 * mScale), (383 * mScale),
                                (498 * mScale), (393 * mScale)),
                        mBackgroundPaint);
                canvas.drawBitmap(mPhoneSmallScaledBitmap, (504 * mScale), (378 * mScale), mWidgetPicPaint);
                // The phone bar fill is drawn only once mDataReady is true; the track, icon,
                // markers and text are drawn in either case.
                if ((mDataReady.get() == true)) {
                    float battProg = (((BridgeBattery) mWBatteryMobile.getBridgeData()).get() / 100.f);
                    canvas.drawRect(new RectF((378 * mScale), (385 * mScale),
                                    (378 * mScale) + (battProg * 120 * mScale), (390 * mScale)),
                            mBatteryPaint);
                }
                for (int loop = 0; loop < 5; loop++) {
                    canvas.drawRect(new RectF((378 * mScale) + mScale * (loop * 30), (381 * mScale),
                                    (380 * mScale) + (loop * 30) * mScale, (395 * mScale)),
                            mDatePaint);

                }

                canvas.drawText((mWBatteryMobile.getAsText(mWidgetFormatter)),
                        (524 * mScale), (396 * mScale),
                        mBatteryTextPaint);
            }
        }


        // ********** Draw (SUBSET 2 -  digital time)         **********
        String timeFormat = (mConfig.getLeadingZero() ? "%02d:%02d" : "%d:%02d");
        // Shift in pixels that lifts the digital time by 10 units when a second time-zone line is
        // shown beneath it.
        float decalageTZey = 0;
        // A setting of 0 means no second time zone; values from 1 upward index the timezones array
        // one step down.
        if (mConfig.getSecondTimezone() != 0) {
            decalageTZey = (10*mScale);
            final String[] timezones = mContext.getResources().getStringArray(R.array.timezones);
            // The selected zone is read from a resource string array, so the setting must stay
            // within that array's length.
            TimeZone timeZone = TimeZone.getTimeZone(timezones[mConfig.getSecondTimezone()-1]);
            Calendar calendar = Calendar.getInstance(timeZone);// get current date with other Timezone

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);

            // The city is the last part of the zone ID with underscores as spaces; for example,
            // America/New_York becomes NEW YORK after the uppercase below.
            final String[] splitted = timeZone.getID().split("/");
            String city = splitted[splitted.length - 1].replace("_", " ");
            String date;
            if (mConfig.getTwelveMode()) {
                int auxHour = hour;
                // The 12-hour conversion maps 0 to 12 and 13–23 to 1–11; for example, 15:05 gives
                // 3:05 PM, and 0:30 gives 12:30 AM.
                if (auxHour == 0) {
                    auxHour = 12;
                } else if (auxHour > 12) {
                    auxHour = auxHour - 12;
                }
                date = String.format(timeFormat, auxHour, min);
                if (hour < 12) {
                    date = date + " AM";
                } else {
                    date = date + " PM";
                }
            } else {
                date = String.format(timeFormat, hour, min);
            }
            // The time and the city are joined on one line, centred 165 units right of the screen
            // centre.
            date = date + " - " + city.toUpperCase();
            canvas.drawText(date, cx  + (165 * mScale) , (316 * mScale) , mTzPaint);
        }

        // Draw time
        if ((isInteractive) || (ambientFull == 2) ||
                mConfig.getDigitalAmb()) {
            // The digit values each index the digit bitmap arrays in getNb.
            int h10;
            int h1;
            int m10;
            int m1;
            // The same 12-hour mapping as the second time zone, split into digits; for example,
            // 21:47 gives h10 = 0, h1 = 9, m10 = 4 and m1 = 7.
            if (mConfig.getTwelveMode()) {
                int auxHour = hours;
                if (auxHour == 0) {
                    auxHour = 12;
                } else if (auxHour > 12) {
                    auxHour = auxHour - 12;
                }

                h10 = auxHour/10;
                h1 = auxHour%10;

                m10 = minutes/10;
                m1 = minutes%10;
            } else {
                h10 = hours/10;
                h1 = hours%10;

                m10 = minutes/10;
                m1 = minutes%10;
            }

            // The digits are loaded right to left to match the drawing order; each call reloads
            // only when its digit changed.
            getNb4(m1);
            getNb3(m10);
            getNb2(h1);
            getNb1(h10);

            // w1 to w5 are distances from the right edge of the time to each glyph's left edge,
            // with overlaps of 10 units between digits and 5 around the colon, so the glyphs sit
            // tighter together.
            float w1 = mNb4ScaledBitmap.getWidth();
            float w2 = w1 + mNb3ScaledBitmap.getWidth() - (mScale * 10);
            float w3 = w2 + mNpScaledBitmap.getWidth() - (mScale * 5);
            float w4 = w3 + mNb2ScaledBitmap.getWidth() - (mScale * 5);
            float w5 = 0;
            // Without leading zeros, an hour tens digit of 0 is dropped, and the total width stays
            // at w4, so 9:47 is still centred.
            if (mConfig.getLeadingZero() || (h10 > 0)) {
                w5 = w4 + mNb1ScaledBitmap.getWidth() - (mScale * 10);
            } else {
                w5 = w4;
            }
            // currentPos is the right edge of the time, chosen so the group is centred on cx + 165
            // units.
            float currentPos = cx + (165 * mScale) + (w5 / 2);
            // The base digit bitmaps are drawn only in colour modes; dimmed ambient shows just the
            // tinted overlay layer drawn next.
            if ((isInteractive) || (ambientFull == 2)) {
                canvas.drawBitmap(mNb4ScaledBitmap, currentPos - w1, (265 * mScale)-decalageTZey, mWidgetPicPaint);
                canvas.drawBitmap(mNb3ScaledBitmap, currentPos - w2, (265 * mScale)-decalageTZey, mWidgetPicPaint);
                canvas.drawBitmap(mNpScaledBitmap, currentPos - w3, (265 * mScale)-decalageTZey, mWidgetPicPaint);
                canvas.drawBitmap(mNb2ScaledBitmap, currentPos - w4, (265 * mScale)-decalageTZey, mWidgetPicPaint);
                if (mConfig.getLeadingZero() || (h10 > 0)) {
                    canvas.drawBitmap(mNb1ScaledBitmap, currentPos - w5, (265 * mScale)-decalageTZey, mWidgetPicPaint);
                }

            }
            // The overlay digits are always drawn with mElementsPaint, which multiplies them by
            // the elements or ambient colour.
            canvas.drawBitmap(mNb4bScaledBitmap, currentPos - w1, (265 * mScale)-decalageTZey, mElementsPaint);
            canvas.drawBitmap(mNb3bScaledBitmap, currentPos - w2, (265 * mScale)-decalageTZey, mElementsPaint);
            canvas.drawBitmap(mNpbScaledBitmap, currentPos - w3, (265 * mScale)-decalageTZey, mElementsPaint);
            canvas.drawBitmap(mNb2bScaledBitmap, currentPos - w4, (265 * mScale)-decalageTZey, mElementsPaint);
            if (mConfig.getLeadingZero() || (h10 > 0)) {
                canvas.drawBitmap(mNb1bScaledBitmap, currentPos - w5, (265 * mScale)-decalageTZey, mElementsPaint);
            }

            // AM/PM is right-aligned just past the left edge of the first digit; hours under 12
            // give AM.
            if (mConfig.getTwelveMode()) {
                if (hours < 12) {
                    canvas.drawText("AM", currentPos - w5 + (6 * mScale) , (285 * mScale) -decalageTZey , mTwelveTipsPaint);
                } else {
                    canvas.drawText("PM", currentPos - w5 + (6 * mScale) , (285 * mScale) -decalageTZey , mTwelveTipsPaint);
                }
            }


        }


        // Date and Timezone line
        canvas.drawLine(cx + (75 * mScale), (336 * mScale), realScreenWidth -( 50 * mScale), (336 * mScale), mTzPaint);


        // Draw date
        if ((isInteractive) || (ambientFull == 2) ||
                mConfig.getDateAmb()) {
            // Date text comes from the shared small formatter using the current config and is
            // uppercased before drawing.
            final String date = Utils.DateFormatter.getSmall().getDateAsFormat(mConfig).toUpperCase();
            canvas.drawText(date, cx  + (165 * mScale) , (364 * mScale) , mDatePaint);
        }


        // The complications need both a visible mode and mDataReady; the flag passed to each
        // display call selects colour drawing only when interactive or when ambientFull is 2.
        if (((isInteractive) || (ambientFull != 0)) && mDataReady.get().booleanValue()) {
            // ********** Draw (SUBSET 3 - widgets)               **********

            mWidgetRight.display(canvas, mWidgetFormatter, isInteractive || (ambientFull == 2), mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
            mWidgetCenter.display(canvas, mWidgetFormatter, isInteractive || (ambientFull == 2), mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);
            mWidgetLeft.display(canvas, mWidgetFormatter, isInteractive || (ambientFull == 2), mWidgetTextPaint, mWidgetPicPaint, mTickUnColoredBattBigPaint, mTickColoredBattBigPaint);

        }


        // ********** Draw (SUBSET 4 - Shortcut texts)        **********

        if (!mConfig.getShortcutHide() && (isInteractive || (ambientFull == 2) ||
                mConfig.getAmbientDeco())) {
            // Round screens draw the labels along arcs near the edge, and square screens draw them
            // as plain text at the same points setRound uses for the touch areas.
            if (mIsRound) {
                float r1 = (55 * mScale);
                float r2 = (45 * mScale);

                Path path1 = new Path();
                // path1 is a 40° arc centred on 0° (the right side), inset 55 units; the rotations
                // below move it to the top corners.
                path1.addArc(new RectF(r1, r1, realScreenWidth - r1, realScreenWidth - r1), -20, 40);
                Path path2 = new Path();
                // path2 runs from 200° back to 160°, counter-clockwise, so text on the lower arcs
                // reads left to right and not upside down.
                path2.addArc(new RectF(r2, r2, realScreenWidth - r2, realScreenWidth - r2), 200, -40);


                canvas.save();
                // A −135° rotation moves the right-side arc to the top-left and the left-side arc
                // to the bottom-right.
                canvas.rotate(-135, cx, cy);

                mShortcutTLeft.displayAsTextOnPath(canvas, path1, 0, 0, mShortcutTextPaint);
                mShortcutBRight.displayAsTextOnPath(canvas, path2, 0, 0, mShortcutTextPaint);

                // A further 90° turn, −45° in total, moves the arcs to the top-right and
                // bottom-left for the other two shortcuts.
                canvas.rotate(90, cx, cy);
                mShortcutTRight.displayAsTextOnPath(canvas, path1, 0, 0, mShortcutTextPaint);
                mShortcutBLeft.displayAsTextOnPath(canvas, path2, 0, 0, mShortcutTextPaint);

                canvas.restore();
            } else {
                mShortcutBLeft.displayAsText(canvas, (cx - (80 * mScale)), (558 * mScale), mShortcutTextPaint);
                mShortcutTLeft.displayAsText(canvas, (cx - (80 * mScale)), (58 * mScale), mShortcutTextPaint);
                mShortcutBRight.displayAsText(canvas, (cx + (80 * mScale)), (558 * mScale), mShortcutTextPaint);
                mShortcutTRight.displayAsText(canvas, (cx + (80 * mScale)), (58 * mScale), mShortcutTextPaint);
            }
        }

        // ********** Draw (SUBSET 6 - Locked)                **********
        if (mConfig.getLockerActivated()) {
            // The locker is drawn before the toggle check, so it shows even when the hands are
            // hidden.
            mLocker.display(canvas, mWidgetPicPaint);
        }
        // With the toggle set, the frame ends here and no hands are drawn.
        if (mToggle.get()) return;

        // ********** Draw (SUBSET 5 - clock needles)         **********

        if (!isInteractive && (ambientFull != 2)) {
            if (mConfig.getNeedlesAmb()) {
                // The hour angle includes the minutes; for example, 3:30 gives (3 + 0.5) × 30 =
                // 105°.
                float hoursInDeg = ((hours % 12.f) + (minutes / 60.f)) * (360.0f / 12.f);
                // ** draw needles Hours
                canvas.save();
                canvas.rotate(hoursInDeg, cx, cy);
                canvas.drawBitmap(mHoursAScaledBitmap, cx - mHoursAScaledBitmap.getWidth()/2,  cy - mHoursAScaledBitmap.getHeight()/2, mNeedlesPaint);
                canvas.restore();
                // ** draw needles Minutes
                canvas.save();
                // The minute angle includes the seconds; for example, 30 min 15 s gives 30.25 × 6
                // = 181.5°.
                float minutesInDeg = (minutes+(seconds / 60.f)) * 6.0f;
                canvas.rotate(minutesInDeg, cx, cy);
                canvas.drawBitmap(mMinutesAScaledBitmap, cx - mMinutesAScaledBitmap.getWidth()/2,  cy - mMinutesAScaledBitmap.getHeight()/2, mNeedlesPaint);
                canvas.restore();
            }
        } else {
            // In colour modes each hand gets a shadow first, so the hand is drawn on top of it.
            if (mConfig.getNeedles()) {
                float hoursInDeg = ((hours % 12.f) + (minutes / 60.f)) * (360.0f / 12.f);


                // ** draw needles Hours shadow
                canvas.save();
                // The shadow is moved 5 units right and down, and is rotated about that moved
                // pivot, so it stays parallel to its hand.
                canvas.rotate(hoursInDeg, cx + (5*mScale), cy+ (5*mScale));
                canvas.drawBitmap(mHoursShScaledBitmap, cx - mHoursShScaledBitmap.getWidth()/2 + (5*mScale), cy - mHoursShScaledBitmap.getHeight()/2 + (5*mScale), mNeedlesPaint);
                canvas.restore();

                // ** draw needles Hours
                canvas.save();
                canvas.rotate(hoursInDeg, cx, cy);
                canvas.drawBitmap(mHoursScaledBitmap, cx - mHoursScaledBitmap.getWidth()/2,  cy - mHoursScaledBitmap.getHeight()/2, mNeedlesPaint);
                canvas.restore();




                // ** draw needles Minutes
                float minutesInDeg = (minutes+(seconds / 60.f)) * 6.0f;

                // ** draw needles Minutes shadow

                canvas.save();
                canvas.rotate(minutesInDeg, cx + (5*mScale), cy + (5*mScale));
                canvas.drawBitmap(mMinutesShScaledBitmap, cx - mMinutesShScaledBitmap.getWidth()/2 + (5*mScale), cy - mMinutesShScaledBitmap.getHeight()/2 + (5*mScale), mNeedlesPaint);
                canvas.restore();

                // ** draw needles Minutes

                canvas.save();
                canvas.rotate(minutesInDeg, cx, cy);
                canvas.drawBitmap(mMinutesScaledBitmap, cx - mMinutesScaledBitmap.getWidth()/2,  cy - mMinutesScaledBitmap.getHeight()/2, mNeedlesPaint);
                canvas.restore();

                //
                // Calculate the second hand angle
                //
                if (!mIsWidget && isInteractive) {
                    // Widgets and ambient modes show no second hand; 15 s gives 90°.
                    float secondsInDeg = seconds * 6.0f;

                    // With smooth animation, milliseconds add a fraction of the 6° step; for
                    // example, 15.5 s gives 93°.
                    if (mConfig.getSmoothAnim() != 0) {
                        secondsInDeg += (milliSeconds * 6.0f) / 1000.0f;
                    }

                    // ** draw needles Seconds shadow

                    canvas.save();
                    canvas.rotate(secondsInDeg, cx  + (5*mScale), cy + (5*mScale));
                    canvas.drawBitmap(mSecondsShScaledBitmap, cx - mSecondsShScaledBitmap.getWidth()/2 + (5*mScale), cy  + (5*mScale) - mSecondsShScaledBitmap.getHeight()/2 , mNeedlesPaint);
                    canvas.restore();

                    // ** draw needles Seconds

                    canvas.save();
                    canvas.rotate(secondsInDeg, cx, cy);
                    // Only the second hand uses mNeedlesSecPaint, so it carries the elements
                    // colour tint.
                    canvas.drawBitmap(mSecondsScaledBitmap, cx - mSecondsScaledBitmap.getWidth()/2,  cy - mSecondsScaledBitmap.getHeight()/2, mNeedlesSecPaint);
                    canvas.restore();
                }
            }
        }

    }



    /**
     * Loads the hour tens digit: a base bitmap from nb_arrays and an overlay from nb_over_arrays
     * at the same index, both scaled to 0.8 of mScale. It returns at once when that digit is
     * already loaded.
     */
    private void getNb1(int value) {
        if (mNeedRecycleNb1 == value) return;
        // The old base bitmap is recycled before it is replaced, to free its pixel memory.
        if (mNb1ScaledBitmap != null) mNb1ScaledBitmap.recycle();
        mNb1ScaledBitmap = null;
        TypedArray arrayOfBg1 = mContext.getResources().obtainTypedArray(R.array.nb_arrays);
        // The value is used directly as the index into the array, so it has to be a valid digit
        // position in both arrays.
        Drawable bgDrawable1 = arrayOfBg1.getDrawable(value);
        arrayOfBg1.recycle();
        Bitmap alphaBitmap1 = ((BitmapDrawable) bgDrawable1).getBitmap();
        mNb1ScaledBitmap = Bitmap.createScaledBitmap(alphaBitmap1, (int)(alphaBitmap1.getWidth() * mScale * 0.8f), (int)(alphaBitmap1.getHeight() * mScale * 0.8f), true);

        // The overlay must come from the same index so that its shape lines up with the base
        // bitmap.
        TypedArray arrayOfBg2 = mContext.getResources().obtainTypedArray(R.array.nb_over_arrays);
        Drawable bgDrawable2 = arrayOfBg2.getDrawable(value);
        arrayOfBg2.recycle();
        Bitmap alphaBitmap2 = ((BitmapDrawable) bgDrawable2).getBitmap();
        mNb1bScaledBitmap = Bitmap.createScaledBitmap(alphaBitmap2, (int)(alphaBitmap2.getWidth() * mScale * 0.8f) , (int)(alphaBitmap2.getHeight() * mScale * 0.8f), true);
        // Recorded last, so that a failure while loading leaves the slot marked as stale and it is
        // tried again on the next frame.
        mNeedRecycleNb1 = value;

    }
    /**
     * The same as getNb1, for the hour units digit.
     */
    private void getNb2(int value) {
        if (mNeedRecycleNb2 == value) return;
        if (mNb2ScaledBitmap != null) mNb2ScaledBitmap.recycle();
        mNb2ScaledBitmap = null;
        TypedArray arrayOfBg1 = mContext.getResources().obtainTypedArray(R.array.nb_arrays);
        Drawable bgDrawable1 = arrayOfBg1.getDrawable(value);
        arrayOfBg1.recycle();
        Bitmap alphaBitmap1 = ((BitmapDrawable) bgDrawable1).getBitmap();
        mNb2ScaledBitmap = Bitmap.createScaledBitmap(alphaBitmap1, (int)(alphaBitmap1.getWidth() * mScale * 0.8f), (int)(alphaBitmap1.getHeight() * mScale * 0.8f), true);

        TypedArray arrayOfBg2 = mContext.getResources().obtainTypedArray(R.array.nb_over_arrays);
        Drawable bgDrawable2 = arrayOfBg2.getDrawable(value);
        arrayOfBg2.recycle();
        Bitmap alphaBitmap2 = ((BitmapDrawable) bgDrawable2).getBitmap();
        mNb2bScaledBitmap = Bitmap.createScaledBitmap(alphaBitmap2, (int)(alphaBitmap2.getWidth() * mScale * 0.8f) , (int)(alphaBitmap2.getHeight() * mScale * 0.8f), true);
        mNeedRecycleNb2 = value;

    }
    /**
     * The same as getNb1, for the minute tens digit.
     */
    private void getNb3(int value) {
        if (mNeedRecycleNb3 == value) return;
        if (mNb3ScaledBitmap != null) mNb3ScaledBitmap.recycle();
        mNb3ScaledBitmap = null;
        TypedArray arrayOfBg1 = mContext.getResources().obtainTypedArray(R.array.nb_arrays);
        Drawable bgDrawable1 = arrayOfBg1.getDrawable(value);
        arrayOfBg1.recycle();
        Bitmap alphaBitmap1 = ((BitmapDrawable) bgDrawable1).getBitmap();
        mNb3ScaledBitmap = Bitmap.createScaledBitmap(alphaBitmap1, (int)(alphaBitmap1.getWidth() * mScale * 0.8f), (int)(alphaBitmap1.getHeight() * mScale * 0.8f), true);

        TypedArray arrayOfBg2 = mContext.getResources().obtainTypedArray(R.array.nb_over_arrays);
        BitmapDrawable bgDrawable2 = (BitmapDrawable) arrayOfBg2.getDrawable(value);
        arrayOfBg2.recycle();
        Bitmap alphaBitmap2 = bgDrawable2.getBitmap();
        mNb3bScaledBitmap = Bitmap.createScaledBitmap(alphaBitmap2, (int)(alphaBitmap2.getWidth() * mScale * 0.8f), (int)(alphaBitmap2.getHeight() * mScale * 0.8f), true);
        mNeedRecycleNb3 = value;

    }
    /**
     * The same as getNb1, for the minute units digit.
     */
    private void getNb4(int value) {
        if (mNeedRecycleNb4 == value) return;
        if (mNb4ScaledBitmap != null) mNb4ScaledBitmap.recycle();
        mNb4ScaledBitmap = null;
        TypedArray arrayOfBg1 = mContext.getResources().obtainTypedArray(R.array.nb_arrays);
        Drawable bgDrawable1 = arrayOfBg1.getDrawable(value);
        arrayOfBg1.recycle();
        Bitmap alphaBitmap1 = ((BitmapDrawable) bgDrawable1).getBitmap();
        mNb4ScaledBitmap = Bitmap.createScaledBitmap(alphaBitmap1, (int)(alphaBitmap1.getWidth() * mScale * 0.8f), (int)(alphaBitmap1.getHeight() * mScale * 0.8f), true);

        TypedArray arrayOfBg2 = mContext.getResources().obtainTypedArray(R.array.nb_over_arrays);
        Drawable bgDrawable2 = arrayOfBg2.getDrawable(value);
        arrayOfBg2.recycle();
        Bitmap alphaBitmap2 = ((BitmapDrawable) bgDrawable2).getBitmap();
        mNb4bScaledBitmap = Bitmap.createScaledBitmap(alphaBitmap2, (int)(alphaBitmap2.getWidth() * mScale * 0.8f), (int)(alphaBitmap2.getHeight() * mScale * 0.8f), true);
        mNeedRecycleNb4 = value;

    }

    /**
     * Renders a full-screen ARGB bitmap for the cache: a plain fill and then either the ambient
     * decoration or the full colour layers. forceColorMode, or an ambientFull value of 2, selects
     * the colour layers.
     */
    private Bitmap generateBackground(boolean forceColorMode) {

        // Full-screen canvas for the background
        final Bitmap overlayBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        // Everything below draws into the new bitmap, not onto the screen canvas.
        final Canvas c = new Canvas(overlayBitmap);
        Logger.d(TAG, "generateBackground: ");
        // Handle background changes
        if (mNeedRecycleBg) {
            // A changed background index drops the old scaled image, so it is reloaded below from
            // the new mBgIdx.
            if (mBgScaledBitmap != null) mBgScaledBitmap.recycle();
            mBgScaledBitmap = null;
            mNeedRecycleBg = false;
        }

        // The image is loaded only when missing, so an unchanged index reuses the one built in
        // changeSurface.
        if (mBgScaledBitmap == null) {
            TypedArray arrayOfBg = mContext.getResources().obtainTypedArray(R.array.bg_arrays);
            Drawable backgroundDrawable = arrayOfBg.getDrawable(mBgIdx);
            arrayOfBg.recycle();
            Bitmap BitmapDeBg = ((BitmapDrawable) backgroundDrawable).getBitmap();
            mBgScaledBitmap = Bitmap.createScaledBitmap(BitmapDeBg, (int) (BitmapDeBg.getWidth() * mScale), (int) (BitmapDeBg.getHeight() * mScale), true);
        }

        // Horizontal centre used to place the brand text.
        final float cx = mWidth / 2.f;

        // Draw background
        c.drawRect(0, 0, c.getWidth(), c.getHeight(), mBackgroundPaint);


        // Dimmed ambient gets at most the ambient decoration overlay, drawn through the widget
        // picture paint so it takes the ambient colour.
        if (!forceColorMode && mConfig.getAmbientFull() != 2) {
            if (mConfig.getAmbientDeco()) {
                c.drawBitmap(mBgAmbScaledBitmap, 0, 0, mWidgetPicPaint);
            }
        } else {

            // The image uses the blend paint, so the blend colour tints it; plain-colour mode
            // leaves only the fill.
            if (!mBgIsPlainColor) {
                c.drawBitmap(mBgScaledBitmap, 0, 0, mBlenderBgPaint);
            }

            // The first overlay is drawn with no paint, so it keeps its own colours.
            c.drawBitmap(mBgOverScaledBitmap, 0, 0, null);

            // The face name is drawn only when it is not empty.
            if (mConfig.getWfName().length() > 0) {
                c.drawText(mConfig.getWfName(), (394 * mScale), (425 * mScale), mTitlePaint);
            }
            // The brand option draws a fixed string centred near the bottom.
            if (mConfig.getBrandName()) {
                c.drawText("ACME", cx, (518 * mScale), mSecondTitlePaint);
            }
            // The second overlay goes through mElementsPaint, so its white parts take the elements
            // colour, or the ambient colour in dimmed ambient.
            c.drawBitmap(mBgOver2ScaledBitmap, 0, 0, mElementsPaint);
        }
        return overlayBitmap;
    }
}
