/*
 * Stand-in for the Play licensing library (not served by any registry): the members this app
 * calls, nothing more. See the README.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Allows access only after the server's last answer was LICENSED.
 */
public class ServerManagedPolicy implements Policy {
	int lastResponse = RETRY;

	public ServerManagedPolicy(final Context context, final AESObfuscator obfuscator) {
	}

	@Override
	public void processServerResponse(final int response) {
		lastResponse = response;
	}

	@Override
	public boolean allowAccess() {
		return lastResponse == LICENSED;
	}
}
