/*
 * Callback that receives a Task2's result after a successful run.
 */
package com.blogspot.dordenix.oknoty.calendar.executor;

public interface Ok2<R> {
	void onOk(R result);
}
