/*
 * A lazily created shared observable that passes one argument to every registered listener, the
 * most recently registered first.
 */
package com.cl253.smssdk.util.observable;

/**
 * 可观察
 *
 */
public class ChangeObservable extends Observable {

	private static ChangeObservable observable;
	
	public static ChangeObservable getInstance() {
		if (observable == null) {
			observable = new ChangeObservable();
		}
		return observable;
	}

	public void notifyOnChange(Object arg) {
		synchronized (this) {
			// Iterating a snapshot means listeners added or removed inside a callback do not
			// change the current pass.
			Object[] arrLocal = super.getVector().toArray();

			for (int i = arrLocal.length - 1; i >= 0; i--){
				 ((ChangeObserListener) arrLocal[i]).onObserChange(arg);
			}
		}
	}
}
