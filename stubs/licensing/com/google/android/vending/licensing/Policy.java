/*
 * Stand-in for the Play licensing library (not served by any registry): the members this app
 * calls, nothing more. See the README.
 */
package com.google.android.vending.licensing;

/**
 * Decides from the licence server's answers whether the app may run.
 */
public interface Policy {
	int LICENSED = 0;
	int NOT_LICENSED = 1;
	/** The server could not be reached or gave no usable answer; the check may be tried again. */
	int RETRY = 2;

	void processServerResponse(int response);

	boolean allowAccess();
}
