/*
 * Stand-in for the Play licensing library and its server (neither can be had here): the members
 * this app calls, nothing more. The licence server always refuses. See the README.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Asks the licence server about this app and reports the policy's verdict to the callback.
 */
public class LicenseChecker {
	final Policy policy;

	public LicenseChecker(final Context context, final Policy policy, final String encodedPublicKey) {
		this.policy = policy;
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		int response = askServer();
		policy.processServerResponse(response);
		if (policy.allowAccess()) {
			callback.allow(response);
		} else {
			callback.dontAllow(response);
		}
	}

	/**
	 * The licence server stand-in: it refuses every connection, which the library reports as
	 * RETRY.
	 */
	int askServer() {
		return Policy.RETRY;
	}

	public synchronized void onDestroy() {
	}
}
