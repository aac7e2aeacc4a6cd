/*
 * Keeps a synchronized list of ChangeObserListener instances with no duplicates, and leaves
 * notifyOnChange for subclasses to deliver a value to them.
 */
package com.cl253.smssdk.util.observable;

import java.util.Vector;

/**
 * 被观察者
 * 
 */
abstract public class Observable {
	
	private Vector<ChangeObserListener> vector = new Vector<ChangeObserListener>();
	
	public synchronized void addObserver(ChangeObserListener observer) {
		if (observer == null)
			throw new NullPointerException();
		if (!vector.contains(observer))
			vector.addElement(observer);
	}
	
	public synchronized void deleteObserver(Object observer) {
		vector.removeElement(observer);
	}

	/**
	 * Returns the live vector, not a copy, so changes made through it skip the null and duplicate
	 * checks in addObserver.
	 */
	public Vector<ChangeObserListener> getVector() {
		return vector;
	}

	public abstract void notifyOnChange(Object arg);
	
}
