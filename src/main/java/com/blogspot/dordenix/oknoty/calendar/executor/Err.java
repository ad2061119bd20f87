/*
 * Callback that receives the throwable a background task threw.
 */
package com.blogspot.dordenix.oknoty.calendar.executor;

public interface Err {
	void onError(Throwable t);
}
