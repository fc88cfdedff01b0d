/*
 * Generic single-method callback that delivers one result value of type T.
 */
package com.torrelin.baselib.listeners;

public interface OnResponseListener<T> {
	
	void onResponse(T t);
	
}
