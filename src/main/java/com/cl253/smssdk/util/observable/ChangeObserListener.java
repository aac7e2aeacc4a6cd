/*
 * Callback that ChangeObservable invokes with each value passed to notifyOnChange.
 */
package com.cl253.smssdk.util.observable;

/** 
 * 监听者的类型
 * 
 */
public interface ChangeObserListener {

	void onObserChange(Object arg);
}
