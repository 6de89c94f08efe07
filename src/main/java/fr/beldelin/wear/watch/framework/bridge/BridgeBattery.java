/*
 * Tracks battery percentage as an Integer, keeps a charging high-water mark with the time it was
 * last reached, and serves a cached, scaled battery bitmap chosen from ten level steps.
 * setBitmapArray must run before getBitmapBattery, and setBitmapInfo clears the cache so the next
 * call rescales.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import fr.beldelin.wear.watch.framework.utils.Utils;

import java.util.ArrayList;

public class BridgeBattery extends BridgeData<Integer, String> {

	/**
	 * Highest percentage seen since the last reset; mLastChargingTime holds the moment it was last
	 * reached or equalled.
	 */
	private int mLastChargingPct = 0;
	private long mLastChargingTime = 0;
	private Bitmap mBattScaledBitmap;
	private ArrayList<BitmapDrawable> mBitmapArray;
	/**
	 * Step index whose scaled bitmap is held in mBattScaledBitmap; -1 forces the next
	 * getBitmapBattery call to rebuild.
	 */
	private int mNeedRecycleBatt = -1;
	protected float mScale = 1.0f;

	public BridgeBattery(Integer value) {
		super(value, "");
	}

	public void set(Float f) {
		int pct = 0;
		if (f > 1f) f = 1f;
		if (f < 0f) f = 0f;
		// The fraction is clamped to [0,1] and then truncated, so 0.456 becomes 45 and 1.3 becomes
		// 100.
		pct = (int) (100f * f);
		set(pct);
	}

	@Override
	public String getAsText(String format) {
		if (mSyncStatus == SYNC_STATUS.UNSYNCHED)
			return "TAP";

		return super.getAsText(format);
	}

	@Override
	public void set(Integer value) {

		// A rise that is still below the recorded peak restarts tracking: with a peak of 80, going
		// from 50 to 55 clears the peak, and the next check records 55 with the current time.
		if (value > mValue && mLastChargingPct > value) {
			mLastChargingPct = 0;
			mLastChargingTime = 0;
		}
		if (value >= mLastChargingPct) {
			mLastChargingTime = System.currentTimeMillis();
			mLastChargingPct = value;
		}

		mValue = value;
		// Packs the value, peak and time as "value__pct__time".
		mData = String.valueOf(mValue) + "__" + mLastChargingPct + "__" + mLastChargingTime;
	}

	@Override
	public String toString() {
		return new StringBuilder("[BridgeBattery").append(" value=").append(String.valueOf(mValue))
				.append(" lastChargingTime=").append(mLastChargingTime).append(" lastChargingPct=").append(mLastChargingPct).append("]").toString();
	}

	public Bitmap getBitmapBattery() {

		// Maps 0..100 to steps 0..9: 100 gives 99/10 = 9, 10 gives 0 and 11 gives 1, while values
		// at or below 1 give 0.
		int battlevel = mValue - 1;
		if (battlevel < 0) battlevel = 0;
		battlevel /= 10;
		if (battlevel >= 10)
			battlevel = 9;

		if (mNeedRecycleBatt == battlevel) return mBattScaledBitmap;

		if (mBattScaledBitmap != null) {
			mBattScaledBitmap.recycle();
			mBattScaledBitmap = null;
		}

		mNeedRecycleBatt = battlevel;

		// A null drawable leaves the result null, and that null is then cached for this step.
		BitmapDrawable bd = mBitmapArray.get(battlevel);
		if (bd != null)
			mBattScaledBitmap = Utils.createScaledBitmap(bd.getBitmap(), mScale);
		return mBattScaledBitmap;
	}

	public void setBitmapInfo(BitmapDrawable drawable, float scale) {
		setBitmapInfo(drawable);
		mScale = scale;
		mNeedRecycleBatt = -1;
	}

	public void setBitmapArray(TypedArray bitmapArray) {
		mBitmapArray = new ArrayList<BitmapDrawable>();
		for (int i = 0; i < bitmapArray.length(); i++) {
			mBitmapArray.add((BitmapDrawable) bitmapArray.getDrawable(i));
		}
		// The TypedArray is recycled here, so the caller must not use it afterwards.
		bitmapArray.recycle();
	}
}
