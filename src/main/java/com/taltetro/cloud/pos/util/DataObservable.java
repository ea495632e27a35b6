/*
 * Shares one value with Observer objects through a lazily created instance. setData stores it,
 * marks a change and notifies observers synchronously with a null argument, so observers read the
 * value through getData.
 */
package com.taltetro.cloud.pos.util;

import java.util.Observable;

public class DataObservable extends Observable {
	private static DataObservable mDataObservable;
	private Object data = null;

	public static DataObservable getInstance() {
		if (mDataObservable == null) {
			mDataObservable = new DataObservable();
		}
		return mDataObservable;
	}

	public DataObservable() {
		
	}
	
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
		setChanged();
		notifyObservers();
	}
	
}
