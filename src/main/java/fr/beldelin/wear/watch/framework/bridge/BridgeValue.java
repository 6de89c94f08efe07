/*
 * Holds one mutable value of any type, read with get and replaced with set.
 */
package fr.beldelin.wear.watch.framework.bridge;

public class BridgeValue<T> {

	protected T mValue;

	public BridgeValue(T value) {
		mValue = value;
	}

	@Override
	public String toString() {
		return "[BridgeValue" + " value=" + mValue + "]";
	}

	public T get() {
		return mValue;
	}

	public void set(T value) {
		mValue = value;
	}

}
