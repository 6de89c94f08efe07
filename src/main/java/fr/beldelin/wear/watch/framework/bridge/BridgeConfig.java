/*
 * Holds the watch face's display switches and numeric options, set by string key and read through
 * getters. Each updateUiForKey overload matches its key against a fixed set, stores the value and
 * returns true, or logs a warning and returns false for any other key. Boolean options become true
 * only for the int 1, while DATE_FORMAT, SMOOTH_ANIM and TIMEZONE keep the raw int. The face name
 * falls back to the upper-cased application name when none was set, and the ambient-full option
 * changes only through its own setter.
 */
package fr.beldelin.wear.watch.framework.bridge;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.Logger;

import java.util.Locale;

/**
 * This class is useful to define switches values from config xml
 */
public class BridgeConfig {

	private static final String TAG = "BridgeConfig";
	
	/**
	 * Defaults apply until a matching key arrives. Most flags start false, but brand name, ambient
	 * decoration, second dots, needles and digital start true, as do the ambient needles, digital,
	 * battery and date flags.
	 */
	private boolean mHideBattM = false;
	private boolean mHideBattW = false;
	private boolean mShortcutHide = false;
	private boolean mTwelveMode = false;
	private boolean mHideSeconds = false;
	private boolean mHideComplication = false;
	private boolean mTintComplication = false;
	private boolean mLeadingZero = false;
	private boolean mBrandName = true;
	private boolean mAmbientDeco = true;
	private boolean mDisplaySecondDots = true;
	/**
	 * Null means no name was received, so getWfName returns mDefaultWFName instead.
	 */
	private String mWFName = null;
	private boolean mNeedles = true;
	private boolean mDigital = true;
	private boolean mNeedlesAmb = true;
	private boolean mDigitalAmb = true;
	private boolean mBatteryAmb = true;
	private boolean mDateAmb = true;
	private boolean mEuropeanDate = false;
	private boolean mForcedUsDate = false;
	private boolean mSmallDate = false;
	private int mDateFormat = 0;
	private int mSmoothAnim = 0;
	private boolean mLockerActivated = false;

	private int mSecondTimezone = 0;
	private int mAmbientFull = 0;

	/**
	 * Read once when the object is built, so the application instance must already exist at that
	 * point; upper-casing uses the default locale.
	 */
	private final String mDefaultWFName = AbstractApplication.getInstance().getAppNameWF().toUpperCase(Locale.getDefault());

	/**
	 * Only DRIVER_NAME is accepted as a string key. As with any string switch, a null key throws
	 * NullPointerException.
	 */
	public boolean updateUiForKey(String key, String value) {
		switch (key) {
			case "DRIVER_NAME":
				mWFName = value;
				return true;
			default:
		}

		Logger.w(TAG, "updateUiForKey: Ignoring unknown config key: " + key);
		return false;
	}

	/**
	 * Any value other than 1, including 0, 2 or -1, turns a boolean option off; a null key throws
	 * NullPointerException from the switch.
	 */
	public boolean updateUiForKey(final String key, final int value) {
		switch (key) {
			case "WIDGET_HIDE_BATTERY_M":
				mHideBattM = value == 1;
				return true;
			case "WIDGET_HIDE_BATTERY_W":
				mHideBattW = value == 1;
				return true;
			case "WIDGET_COMPLICATION_TINT":
				mTintComplication = (value == 1);
				return true;
			case "WIDGET_COMPLICATION_HIDE":
				mHideComplication = (value == 1);
				return true;
			case "SECOND_DOTS":
				mDisplaySecondDots = (value == 1);
				return true;
			case "AMBIENT_DECO":
				mAmbientDeco = (value == 1);
				return true;
			case "BRAND_NAME":
				mBrandName = (value == 1);
				return true;
			case "HIDE_SECONDS":
				mHideSeconds = (value == 1);
				return true;
			case "SHORTCUT_HIDE":
				mShortcutHide = (value == 1);
				return true;
			case "TWELVE_MODE":
				mTwelveMode = (value == 1);
				return true;
			case "LEADING_ZERO":
				mLeadingZero = (value == 1);
				return true;
			case "NEEDLES":
				mNeedles = (value == 1);
				return true;
			case "DIGITAL":
				mDigital = (value == 1);
				return true;
			case "NEEDLESAMB":
				mNeedlesAmb = (value == 1);
				return true;
			case "DIGITALAMB":
				mDigitalAmb = (value == 1);
				return true;
			case "BATTERYAMB":
				mBatteryAmb = (value == 1);
				return true;
			case "DATEAMB":
				mDateAmb = (value == 1);
				return true;
			case "EUROPEAN_DATE":
				mEuropeanDate = (value == 1);
				return true;
			case "FORCED_US_DATE":
				mForcedUsDate = (value == 1);
				return true;
			case "SMALL_DATE":
				mSmallDate = (value == 1);
				return true;
			// Stored without a range check, as are SMOOTH_ANIM and TIMEZONE below.
			case "DATE_FORMAT":
				mDateFormat = value;
				return true;
			case "SMOOTH_ANIM":
				mSmoothAnim = value;
				return true;
			case "TIMEZONE":
				mSecondTimezone = value;
				return true;
			case "LOCKER":
				mLockerActivated = value == 1;
				return true;
			default:
		}

		Logger.w(TAG, "updateUiForKey: Ignoring unknown config key: " + key);
		return false;
	}

	public boolean getShortcutHide() {
		return mShortcutHide;
	}

	public boolean getTwelveMode() {
		return mTwelveMode;
	}

	/**
	 * Returns the received name, even an empty one; the default is used only while no name has
	 * been set.
	 */
	public String getWfName() {
		return (mWFName != null) ? mWFName : mDefaultWFName;
	}

	public String getDefaultWFName() {
		return mDefaultWFName;
	}

	public boolean getHideSeconds() {
		return mHideSeconds;
	}

	public boolean getHideBattM() {
		return mHideBattM;
	}

	public boolean getHideBattW() {
		return mHideBattW;
	}


	public boolean getHideComplication() {
		return mHideComplication;
	}

	public boolean getTintComplication() {
		return mTintComplication;
	}

	public boolean getNeedles() {
		return mNeedles;
	}

	public boolean getDisplaySecondDots() {
		return mDisplaySecondDots;
	}

	public boolean getBrandName() {
		return mBrandName;
	}

	public boolean getAmbientDeco() {
		return mAmbientDeco;
	}

	public boolean getDigital() {
		return mDigital;
	}

	public boolean getNeedlesAmb() {
		return mNeedlesAmb;
	}

	public boolean getDigitalAmb() {
		return mDigitalAmb;
	}

	public boolean getLeadingZero() {
		return mLeadingZero;
	}

	public boolean getBatteryAmb() {
		return mBatteryAmb;
	}

	public boolean getDateAmb() {
		return mDateAmb;
	}

	public boolean getEuropeanDate() {
		return mEuropeanDate;
	}

	public boolean getForcedUsDate() {
		return mForcedUsDate;
	}

	public boolean getSmallDate() {
		return mSmallDate;
	}

	public int getDateFormat() {
		return mDateFormat;
	}

	public int getSmoothAnim() {
		return mSmoothAnim;
	}

	public boolean getLockerActivated() {
		return mLockerActivated;
	}

	public int getSecondTimezone() {
		return mSecondTimezone;
	}

	/**
	 * No config key sets this value, so it stays at its default of 0 until setAmbientFull changes
	 * it.
	 */
	public int getAmbientFull() {
		return mAmbientFull;
	}
	public void setAmbientFull(int value) { mAmbientFull = value; }
}
