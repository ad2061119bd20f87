/*
 * Stand-in for the Play licensing library (not served by any registry): the members this app
 * calls, nothing more. See the README.
 */
package com.google.android.vending.licensing;

/**
 * Receives the outcome of LicenseChecker.checkAccess.
 */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
