/*
 * Callback run after a Task finishes without throwing.
 */
package com.blogspot.dordenix.oknoty.calendar.executor;

public interface Ok {
	void onOk();
}
