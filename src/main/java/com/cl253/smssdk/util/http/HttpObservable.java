/*
 * Lazily created single instance of an Observable whose notifyOnChange hands one object to every
 * registered ChangeObserListener.
 */
package com.cl253.smssdk.util.http;

import com.cl253.smssdk.util.observable.ChangeObserListener;
import com.cl253.smssdk.util.observable.Observable;

import java.util.Vector;

public class HttpObservable extends Observable {

	private static HttpObservable observable;

	public static HttpObservable getInstance() {
		if (observable == null) {
			observable = new HttpObservable();
		}
		return observable;
	}

	@Override
	public void notifyOnChange(Object object) {
		synchronized (this) {
			Vector v = super.getVector();
			Object tmpArray[] = v.toArray();
			// Walks a copied array under the lock, from the vector's end back to its start.
			for (int i = tmpArray.length - 1; i >= 0; i--) {
				ChangeObserListener o = (ChangeObserListener) tmpArray[i];
				o.onObserChange(object);
			}
		}
	}

}
