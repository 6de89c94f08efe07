/*
 * Renders a distance stored in metres as kilometres or miles with two decimals, following its
 * parent's sync-status rules.
 */
package fr.beldelin.wear.watch.framework.bridge;

public class BridgeDistance extends BridgeData<Integer, String> {

	private int mDistanceUnit = 0;

	public BridgeDistance(Integer value, String data) {
		super(value, data);
	}

	@Override
	public String getAsText(String format) {

		switch (mSyncStatus) {
			case UNSYNCHED: {
				return "TAP ME";
			}
			case SYNCHED: {
				if (mValue == -1) {
					return "TAP ME";
				} if (mDistanceUnit == 0) {
					// The format receives the number and the unit: 1500 m gives "1.50" and "km",
					// or "0.93" in miles. The decimal separator follows the default locale.
					return String.format(format, String.format("%.2f", convertMeterToKmeters(mValue)), "km");
				} else {
					return String.format(format, String.format("%.2f", convertMeterToMiles(mValue)), "mi");
				}
			}
			default:
				return "--";
		}
	}

	private float convertMeterToKmeters(int distance) {
		return distance * 0.001f;
	}

	private float convertMeterToMiles(int distance) {
		return distance * 0.0006213712f;
	}

	/**
	 * 0 selects kilometres; any other value selects miles.
	 */
	public void setUnit(int value) {
		mDistanceUnit = value;
	}
}
