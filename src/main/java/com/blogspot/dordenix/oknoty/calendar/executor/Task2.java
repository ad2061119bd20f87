/*
 * Work unit run by Exe2; it maps one parameter to a result.
 */
package com.blogspot.dordenix.oknoty.calendar.executor;

public interface Task2<P, R> {
	R runTask(P param) throws Throwable;
}
