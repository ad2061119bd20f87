/*
 * Work unit run by Exe; it may throw any Throwable.
 */
package com.blogspot.dordenix.oknoty.calendar.executor;

public interface Task {
	void runTask() throws Throwable;
}
