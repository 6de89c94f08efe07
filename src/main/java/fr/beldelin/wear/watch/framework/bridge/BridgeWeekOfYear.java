/*
 * Computes the current week number on every call and ignores both the stored value and the format
 * argument. setIso(1) switches to ISO weeks, which start on Monday and need at least four days in
 * the first week.
 */
package fr.beldelin.wear.watch.framework.bridge;

import java.util.Calendar;

public class BridgeWeekOfYear extends BridgeData<Integer, String> {

	private int mUseIso = 0;

	public BridgeWeekOfYear(Integer value, String data) {
		super(value, data);
	}

	@Override
	public String getAsText(String format) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		if (mUseIso == 1) {
			cal.setMinimalDaysInFirstWeek(4);
			cal.setFirstDayOfWeek(Calendar.MONDAY);
		}

		int woy = cal.get(Calendar.WEEK_OF_YEAR);
		return "" + woy;
	}

	public void setIso(int value) {
		mUseIso = value;
	}
}
