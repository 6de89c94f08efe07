/*
 * Extends the plain value holder with a companion data object, an icon drawable and a three-state
 * sync status that decides how the value is rendered as text. The status starts at INITIAL.
 * setUnsynched moves only INITIAL to UNSYNCHED, restoreInitial moves only UNSYNCHED back, and
 * setSynched applies from any state, so once SYNCHED neither of the other two changes it.
 */
package fr.beldelin.wear.watch.framework.bridge;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import fr.beldelin.wear.watch.framework.utils.Utils;

public class BridgeData<T, D> extends BridgeValue<T> {

	/**
	 * show text "Tap me" if watch not synched with phone -> UNSYNCHED
	 * show value otherwise -> SYNCHED
	 * show dash "-" if not supported or initial state -> INITIAL
	 */
	enum SYNC_STATUS {
		INITIAL, SYNCHED, UNSYNCHED
	}
	protected SYNC_STATUS mSyncStatus;

	protected D mData;
	protected BitmapDrawable mDrawable = null;
	/**
	 * Subclasses set this when the icon changes, and getBitmap clears it.
	 */
	protected boolean mNeedIconRefresh = false;

	public BridgeData(T value, D data) {
		super(value);
		mSyncStatus = SYNC_STATUS.INITIAL;
		mData = data;
	}

	public boolean isUnsynched() {
		return mSyncStatus == SYNC_STATUS.UNSYNCHED;
	}

	public boolean isSynched() {
		return mSyncStatus == SYNC_STATUS.SYNCHED;
	}

	public String getAsText(String format) {
		switch (mSyncStatus) {
			case UNSYNCHED: {
				return "TAP ME";
			}
			case SYNCHED: {
				// An Integer value of -1 is shown like the unsynched state. Other values fill the
				// format's first argument as a string, so "%s%%" with 42 gives "42%".
				if ((mValue instanceof Integer)
						&& (((Integer)mValue).intValue() == -1))
					return "TAP ME";
				return String.format(format, "" + mValue);
			}
			default:
				return "--";
		}
	}

	public void setSynched() {
		mSyncStatus = SYNC_STATUS.SYNCHED;
	}

	public void setUnsynched() {
		if (mSyncStatus == SYNC_STATUS.INITIAL)
			mSyncStatus = SYNC_STATUS.UNSYNCHED;
	}

	public void restoreInitial() {
		if (mSyncStatus == SYNC_STATUS.UNSYNCHED)
			mSyncStatus = SYNC_STATUS.INITIAL;
	}

	@Override
	public String toString() {
		return "[BridgeData" + " value=" + mValue + " data=" + mData + "]";
	}

	/**
	 * mDrawable must be set first; clearing the flag marks the icon as refreshed.
	 */
	public Bitmap getBitmap(float scale) {
		mNeedIconRefresh = false;
		return Utils.createScaledBitmap(mDrawable.getBitmap(), scale);
	}

	/**
	 * True only when the data is a String containing "noperm".
	 */
	public boolean hasNoPerm() {
		return ((mData instanceof String) && ((String) mData).contains("noperm"));
	}

	public D getData() {
		return mData;
	}

	public boolean needIconRefresh() {
		return mNeedIconRefresh;
	}

	public void setData(D value) {
		mData = value;
	}

	public void setBitmapInfo(BitmapDrawable value) {
		mDrawable = value;
	}
}
