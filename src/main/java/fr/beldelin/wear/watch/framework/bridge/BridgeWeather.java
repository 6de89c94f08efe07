/*
 * Holds a Celsius temperature and a weather condition code string, maps the code to an icon index
 * and renders the temperature in Celsius or Fahrenheit. setData parses the code and flags an icon
 * refresh only when the index changes. getBitmap then takes that index from the array passed to
 * setBitmapArray, which must be set first.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import fr.beldelin.wear.watch.framework.utils.Logger;

import java.util.ArrayList;

public class BridgeWeather extends BridgeData<Float, String> {

	private static final String TAG = "BridgeWeather";

	/**
	 * Temperature that marks missing permission; getAsText shows "TAP ME" for it.
	 */
	public static final float NO_PERM_VALUE = -999;

	private int mWeatherIconIdx = 0;
	private int mWeatherUnit = 0; // 0 = celsius, 1 = fahrenheit

	private ArrayList<BitmapDrawable> mBitmapArray;

	public BridgeWeather(Float value) {
		super(value, "");
	}

	/**
	 * The parent stores the data without parsing it, so setData runs again here to derive the
	 * icon. The one-argument constructor skips parsing and keeps icon 0.
	 */
	public BridgeWeather(Float value, String data) {
		super(value, data);
		setData(data);
	}

	@Override
	public void setData(String data) {
		mData = data;

		int icon = 0;
		if (!"noperm".equals(data)) {
			// Keeps the last three digits with the sign removed, so "1801" and "-801" both give
			// 801, which splits into 8, 0 and 1. Any other non-integer string throws
			// NumberFormatException, after mData has already been replaced.
			int cond = Math.abs(Integer.parseInt(data) % 1000);
			Logger.d(TAG, "setData: rawIcon = " + cond);
			int iconId = cond / 100;
			int iconSubId = (cond % 100) / 10;
			int iconSubSubId = cond % 10;

			// Worked cases: 801 gives 2, 802 gives 4, 803 or 804 give 5, and 800 gives 0. A 5xx
			// code maps by its tens digit: 1 gives 10, 2 or 3 give 6, and any other gives 7.
			// Hundreds of 1, 4 or 9 give 0.
			switch (iconId) {
				case 8: {
					if (iconSubSubId == 1) {
						icon = 2;
					} else if (iconSubSubId == 2) {
						icon = 4;
					} else if (iconSubSubId == 3 || iconSubSubId == 4) {
						icon = 5;
					}
				} break;
				case 7: icon = 11; break;
				case 6: icon = 10; break;
				case 5: {
					switch (iconSubId) {
						case 1: icon = 10; break;
						case 2:
						case 3: icon = 6; break;
						default: icon = 7; break;
					}
				} break;
				case 3: icon = 6; break;
				case 2: icon = 9; break;
				default: {
				}
			}
		}

		Logger.d(TAG, "setData: prevIcon = " + mWeatherIconIdx);
		Logger.d(TAG, "setData: newIcon = " + icon);

		if (mWeatherIconIdx != icon) {
			mWeatherIconIdx = icon;
			mNeedIconRefresh = true;
			Logger.d(TAG, "setData: Update Icon");
		}
	}

	private int convertCelsiusToFahrenheit(float celsius) {
		// 21.5 °C gives 38.7 + 32 = 70.7, rounded to 71.
		return Math.round(9 * celsius / 5 + 32);
	}

	@Override
	public String getAsText(String format) {
		switch (mSyncStatus) {
			case UNSYNCHED: {
				return "TAP ME";
			}
			case SYNCHED: {
				if (mValue == NO_PERM_VALUE) {
					return "TAP ME";
				} if (mWeatherUnit == 0) {
					return String.format(format, "" + Math.round(mValue.floatValue()), "C");
				} else {
					return String.format(format, ""+convertCelsiusToFahrenheit(mValue.floatValue()), "F");
				}
			}
			default:
				return "--";
		}
	}

	public void setBitmapArray(TypedArray bitmapArray) {
		mBitmapArray = new ArrayList<BitmapDrawable>();
		for (int i = 0; i < bitmapArray.length(); i++) {
			mBitmapArray.add((BitmapDrawable) bitmapArray.getDrawable(i));
		}
		bitmapArray.recycle();
	}

	@Override
	public Bitmap getBitmap(float scale) {
		// The index can reach 11, so the array needs at least twelve entries.
		mDrawable = mBitmapArray.get(mWeatherIconIdx);
		return super.getBitmap(scale);
	}

	public void setUnit(int value) { mWeatherUnit = value; }
}
